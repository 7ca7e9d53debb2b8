// Stand-in for the QN scale SDK's parser of the decrypted authorisation data (JSON with
// version, appId, packageNames, checkMode); null for anything else.
package ble.sdk.internal.util;

import org.json.JSONException;
import org.json.JSONObject;

import device.sdk.core.model.InitFileData;

public class InitFileParser {
    public static InitFileData parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            return new InitFileData(o.getInt("version"), o.getString("appId"), o.optString("packageNames"), o.getInt("checkMode"));
        } catch (JSONException e) {
            return null;
        }
    }
}
