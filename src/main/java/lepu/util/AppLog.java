package lepu.util;

import android.text.TextUtils;
import android.util.Log;

public class AppLog {

    public static String tag = "AppLogs";

    public static void logInfo(String subTag, String log) {
        // Empty or null messages are dropped.
        if (TextUtils.isEmpty(log)) {
            return;
        }
        // For example, subTag "Net" gives the tag "[AppLogs_Net]", and an empty subTag gives
        // "[AppLogs]".
        String logTag = tag;
        if (!TextUtils.isEmpty(subTag)) {
            logTag = logTag + "_" + subTag;
        }

        logTag = "[" + logTag + "]";
        Log.i(logTag, log);
    }

}
