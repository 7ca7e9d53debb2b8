// Stand-in for the QN scale SDK's applied authorisation data.
package ble.sdk.internal.util;

import device.sdk.core.model.InitFileData;

public class InitFileConfig {
    public static int version;
    public static String appId = "";

    public static void apply(InitFileData data) {
        version = data.getVersion();
        appId = data.getAppId();
    }
}
