/*
 * Flutter plugin entry point that opens the "sphygmomanometer" method channel and routes each
 * incoming call first to a BluetoothBpHandler bound to that channel and the application context,
 * then to its own platform-version reply.
 */
package bloodpressure.ble

import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** SphygmomanometerPlugin */
class SphygmomanometerPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var handler: BluetoothBpHandler

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(
                flutterPluginBinding.binaryMessenger,
                "sphygmomanometer");
        // Created before the call handler is set, since onMethodCall reads this lateinit field.
        handler = BluetoothBpHandler(channel, flutterPluginBinding.applicationContext)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // A true return ends handling here, so no second reply is sent.
        if (handler.handleMethodCall(call, result)) {
            return
        }
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else {
            result.notImplemented()
        }
    }
}
