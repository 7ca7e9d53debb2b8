/*
 * Flutter plugin that exposes the CCLogger logger to Dart over the "xlog" method channel: it
 * writes log lines, returns CCLogger's log path and calls its flush. Incoming map arguments are
 * turned into one CCLogger call chosen by a numeric level.
 */
package xlog

import com.tencent.mars.xlog.CCLogger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** XlogPlugin */
class XlogPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel

    private val defaultTag = "log"
    /**
     * Numeric levels sent from Dart, 0 for verbose up to 4 for error; log picks the matching
     * CCLogger method.
     */
    private val verboseLevel = 0
    private val debugLevel = 1
    private val infoLevel = 2
    private val warnLevel = 3
    private val errorLevel = 4

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "xlog")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // "log" replies 0 even when the arguments are not a map or the level is unknown.
        if (call.method == "log") {
            log(call.arguments)
            result.success(0)
        } else if (call.method == "getLogsDirPath") {
            result.success(CCLogger.getLogPath())
        } else if (call.method == "flashLog") {
            CCLogger.flush()
            result.success(true)
        } else {
            // Unknown methods reply with error code "-1" rather than notImplemented.
            result.error("-1", "not found", null)
        }

    }

    /**
     * Non-map arguments, or a level other than the Int values 0 to 4, log nothing.
     */
    private fun log(data: Any?) {
        if (data is Map<*, *>) {
            val level = data["level"]
            val tag = data["tag"]
            val msg = data["msg"]
            // A missing tag falls back to "log" and a missing message to an empty string; other
            // types are converted with toString, so a tag of 5 becomes "5".
            val myTag = tag?.toString() ?: defaultTag
            val message = msg?.toString() ?: ""
            if (level == verboseLevel) {
                CCLogger.v(myTag, message)
            } else if (level == debugLevel) {
                CCLogger.d(myTag, message)
            } else if (level == infoLevel) {
                CCLogger.i(myTag, message)
            } else if (level == warnLevel) {
                CCLogger.w(myTag, message)
            } else if (level == errorLevel) {
                CCLogger.e(myTag, message)
            }
        }
    }
}
