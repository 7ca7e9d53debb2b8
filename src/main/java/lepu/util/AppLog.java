package lepu.util;

import android.text.TextUtils;
import android.util.Log;

public class AppLog {

    public static String tag = "AppLogs";

    public static void logInfo(String otag, String log) {
        // Empty or null messages are dropped.
        if (TextUtils.isEmpty(log)) {
            return;
        }
        // For example, otag "Net" gives the tag "[AppLogs_Net]", and an empty otag gives
        // "[AppLogs]".
        String logTag = tag;
        if (!TextUtils.isEmpty(otag)) {
            logTag = logTag + "_" + otag;
        }

        logTag = "[" + logTag + "]";
        Log.i(logTag, log);
    }

}
