/*
 * Reaches the Flutter side through the channel of the most recently attached RoutePlugin. Every
 * call is silently skipped while no plugin is set.
 */
package app.route.plugin

import android.util.Log
import app.route.state.CallbackResult
import app.route.state.RouteCall
import com.google.gson.Gson
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel

/**
 * 持有插件实例，向 flutter 层发送消息
 */
object RouteBridge {

    const val DEFAULT_ENGINE_ID = "flutter_default_engine"

    /**
     * Looked up on each access, so it stays null until an engine is cached under
     * DEFAULT_ENGINE_ID, as RoutePlugin.initialize does.
     */
    val defaultEngine: FlutterEngine?
        get() {
            return FlutterEngineCache.getInstance().get(DEFAULT_ENGINE_ID)
        }

    var plugin: RoutePlugin? = null

    fun popRoute(result: CallbackResult) {
        plugin?.channel?.invokeMethod(
            "popRoute", Gson().toJson(result)
        )
    }

    /**
     * The route is sent as a JSON string. The result object receives Flutter's reply, which
     * RouteState uses to settle the pending callback.
     */
    fun pushRoute(route: RouteCall, result: MethodChannel.Result?) {
        Log.i("RoutePlugin", "pushRoute = ${Gson().toJson(route)}")
        plugin?.channel?.invokeMethod("pushRoute", Gson().toJson(route), result)
    }

    fun sendActivityState(isStart: Boolean, uniqueId: String?) {
        Log.i("RoutePlugin", "sendActivityState = isStart : $isStart , uniqueId : $uniqueId ")
        val map = hashMapOf<String, Any?>("isStart" to isStart, "uniqueId" to uniqueId)
        plugin?.channel?.invokeMethod("sendActivityState", map)
    }
}
