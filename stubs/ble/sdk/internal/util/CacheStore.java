// Stand-in for the QN scale SDK's cache of the last authorisation-server request time.
package ble.sdk.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

public class CacheStore {
    private static CacheStore instance;
    private final SharedPreferences prefs;

    private CacheStore(Context context) {
        prefs = context.getSharedPreferences("qn_sdk_cache", Context.MODE_PRIVATE);
    }

    public static synchronized CacheStore getInstance(Context context) {
        if (instance == null) {
            instance = new CacheStore(context.getApplicationContext());
        }
        return instance;
    }

    public long getTime(String appId, long defaultValue) {
        return prefs.getLong("time_" + appId, defaultValue);
    }

    public void saveTime(String appId, long time) {
        prefs.edit().putLong("time_" + appId, time).apply();
    }
}
