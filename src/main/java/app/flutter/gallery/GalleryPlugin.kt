/*
 * Exposes a Flutter method channel named gallery that lets Dart code pick a path through
 * GalleryActivity or read the Android release string. A GalleryPicker call first asks for the two
 * storage permissions through a SchemeManager request. Only a result of 0 opens the activity,
 * whose path callback answers the pending Flutter result on the main thread. onAttachedToEngine
 * must run before any call arrives, since it sets the channel and the application context that the
 * other methods use.
 */
package app.flutter.gallery

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.NonNull
import androidx.core.net.toUri
import app.scheme2.SchemeCallback
import app.scheme2.SchemeManager
import app.scheme2.SchemeRequest
import app.scheme2.SchemeResponse
import com.quanovo.gallery.GalleryActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GalleryPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private val permissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * Sends {"value": [permissions]} as the params query value. It reports 0 only when the
     * response data holds result as the Int 0, and -2 for any other value, empty data or an error.
     */
    private fun requestStoragePermission(result: (Int) -> Unit) {
        val params = JSONObject()
        val paramsArr = JSONArray()
        try {
            permissions.forEach { p ->
                paramsArr.put(p)
            }
            params.put("value", paramsArr)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        SchemeManager.instance.process(SchemeRequest.build {
            uri = "mnyl://permission/open?params=$params".toUri()
            context = this@GalleryPlugin.context
            callback = object : SchemeCallback {
                override fun onSuccess(schemeResponse: SchemeResponse) {
                    val data = schemeResponse.data
                    var permission: Int = -2
                    if (data.isNotEmpty()) {
                        val obj = data["result"]
                        if (obj is Int && obj == 0) {
                            permission = obj
                        }
                    }
                    result(permission)
                }

                override fun onError(errorMsg: String) {
                    result(-2)
                }
            }
        })
    }

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "gallery")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        if (call.method == "GalleryPicker") {
            requestStoragePermission { p ->
                if (p == 0) {
                    // The callback is stored on the activity class, so a later picker call
                    // replaces it. The post moves result.success onto the main thread, where
                    // Flutter method results must be sent.
                    GalleryActivity.pathCallback = { path ->
                        Handler(Looper.getMainLooper()).post { result.success(path) }
                    }
                    val intent = Intent(context, GalleryActivity::class.java)
                    // Starting an activity from the application context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                } else {
                    Toast.makeText(context, "存储卡被禁止访问", Toast.LENGTH_LONG).show()
                    // A denial still completes the call with null, so the Dart future finishes
                    // instead of waiting.
                    result.success(null)
                }
            }
        } else if (call.method == "getPlatformVersion") {
            result.success("Android " + Build.VERSION.RELEASE)
        } else {
            result.notImplemented()
        }
    }
}
