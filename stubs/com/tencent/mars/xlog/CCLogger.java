// Stand-in for Tencent Mars xlog's CCLogger (the SDK is not served): each line goes to Android's
// log and is appended to a log file in the app's files dir ("xlog/app.log").
package com.tencent.mars.xlog;

import android.app.Application;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CCLogger {
    private static Writer writer;

    private CCLogger() {
    }

    public static void v(String tag, String msg) { write(android.util.Log.VERBOSE, "V", tag, msg); }
    public static void d(String tag, String msg) { write(android.util.Log.DEBUG, "D", tag, msg); }
    public static void i(String tag, String msg) { write(android.util.Log.INFO, "I", tag, msg); }
    public static void w(String tag, String msg) { write(android.util.Log.WARN, "W", tag, msg); }
    public static void e(String tag, String msg) { write(android.util.Log.ERROR, "E", tag, msg); }

    /** The folder that holds the log files; "" before the app is up. */
    public static String getLogPath() {
        Application app = currentApplication();
        if (app == null) return "";
        File dir = new File(app.getFilesDir(), "xlog");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static synchronized void flush() {
        try {
            if (writer != null) writer.flush();
        } catch (IOException ignored) {
        }
    }

    private static synchronized void write(int priority, String level, String tag, String msg) {
        android.util.Log.println(priority, tag, String.valueOf(msg));
        try {
            if (writer == null) {
                String dir = getLogPath();
                if (dir.isEmpty()) return;
                writer = new FileWriter(new File(dir, "app.log"), true);
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException ignored) {
        }
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
