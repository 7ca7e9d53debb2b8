// Stand-in for Tencent Mars xlog's Log (the SDK is not served): writes through CCLogger.
package com.tencent.mars.xlog;

public final class Log {
    private Log() {
    }

    public static void d(String tag, String msg) { CCLogger.d(tag, msg); }
    public static void i(String tag, String msg) { CCLogger.i(tag, msg); }
}
