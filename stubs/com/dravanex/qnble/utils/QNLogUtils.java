// Stand-in for the QN scale SDK's log: each line goes to Android's log and, as its message,
// to the app's log listener.
package com.dravanex.qnble.utils;

import android.text.TextUtils;
import android.util.Log;

public class QNLogUtils {
    private static final String TAG = "QNSdk";

    private static void out(int priority, String tag, String message) {
        Log.println(priority, tag, String.valueOf(message));
        QNExternalLogListener listener = QNExternalLogManager.getInstance().getQnExternalLogListener();
        if (listener != null) {
            listener.onExternalLog(message);
        }
    }

    public static void log(String message) {
        out(Log.INFO, TAG, message);
    }

    public static void log(String tag, String message) {
        out(Log.INFO, tag, message);
    }

    public static void logAndWrite(String tag, String message) {
        out(Log.INFO, tag, message);
    }

    public static void companyLog(String tag, String... messages) {
        out(Log.DEBUG, tag, TextUtils.join("", messages));
    }

    public static void error(String tag, String message) {
        out(Log.ERROR, tag, message);
    }
}
