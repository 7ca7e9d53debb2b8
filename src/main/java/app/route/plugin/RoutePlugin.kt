/*
 * Bridges the Flutter route_plugin channel to native navigation. initialize stores the decoder,
 * hooks activity lifecycle changes and starts and caches the default engine. onAttachedToEngine
 * registers the instance with RouteBridge so that native code can call into Flutter. Flutter
 * pushRoute calls become SchemeRequests, built either from a URL made of the name and arguments or
 * by the decoder. popRoute calls go to the activity found by unique id, and lifecycle
 * notifications reach Flutter as appState on the main thread.
 */
package app.route.plugin

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.route.activity.RouteActivityLifecycle
import app.route.arguments.ArgumentsParser
import app.route.host.RouteDecoder
import app.route.host.RouteHost
import app.route.host.RouteState
import app.route.state.CallbackResult
import app.route.state.RouteCall
import app.scheme.reply.ReplyCallback
import app.scheme2.SchemeManager
import app.scheme2.SchemeRequest
import com.google.gson.Gson
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Observable

/**
 * flutter 层插件
 */
class RoutePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * routeDecoder handles route names that are not scheme URLs. If initialize never ran, those
     * pushes build no request.
     */
    companion object {
        private const val TAG = "RoutePlugin"

        private var routeDecoder: RouteDecoder? = null

        /**
         * Initializes the Flutter engine and loads the bundle path.
         */
        @JvmStatic
        fun initialize(context: Context, decoder: RouteDecoder) {
            routeDecoder = decoder
            val applicationContext = context.applicationContext
            // 注册 activity 生命周期监听，从而触发 appState 方法调用
            (applicationContext as? Application)?.registerActivityLifecycleCallbacks(
                RouteActivityLifecycle.instance
            )

            RouteActivityLifecycle.instance.addObserver { o, arg -> onObservedChange(o, arg) }

            val flutterLoader = FlutterInjector.instance().flutterLoader()

            // The engine is created only once; later calls reuse the cached engine, which runs the
            // main Dart entrypoint from the app bundle.
            if (RouteBridge.defaultEngine == null) {
                val flutterEngine = FlutterEngine(context)

                // The initial route has to be set before the Dart entrypoint runs, because the
                // Flutter app reads it at startup.
                flutterEngine.navigationChannel.setInitialRoute("/")

                flutterEngine.dartExecutor.executeDartEntrypoint(
                    DartExecutor.DartEntrypoint(flutterLoader.findAppBundlePath(), "main")
                )

                FlutterEngineCache.getInstance().put(RouteBridge.DEFAULT_ENGINE_ID, flutterEngine)
            }
        }

        /**
         * 状态变化时，在主线程发送 appState
         */
        private fun onObservedChange(o: Observable?, arg: Any?) {
            Handler(Looper.getMainLooper())
                .post {
                    sendAppState(arg)
                }
        }

        private fun sendAppState(arg: Any?) {
            // Maps the observed argument to the int that Flutter receives: exactly Boolean true
            // gives 0, and anything else, including null, gives 1.
            val state = if (arg == true) 0 else 1
            RouteBridge.plugin?.channel?.invokeMethod("appState", state)
        }
    }

    lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(
            flutterPluginBinding.binaryMessenger, "route_plugin"
        )
        channel.setMethodCallHandler(this)
        // The latest attached instance replaces any earlier one, so RouteBridge talks to the
        // channel of the most recent engine.
        RouteBridge.plugin = this
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.i(TAG, "onMethodCall => method = ${call.method} \n arguments = ${call.arguments}")
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            "pushRoute" -> {
                val uniqueId = RouteState.generateId()
                // Arguments arrive as text and are parsed into a map. Its name and arguments
                // entries are cast, so a value of another type throws here.
                val args = ArgumentsParser.parseArguments(call.arguments.toString())
                RouteCall(
                    name = args["name"] as String?,
                    args["arguments"] as Map<String, *>?,
                    uniqueId
                ).also {
                    val name: String = it.name.orEmpty()
                    // A missing or empty name ends the call with error -1, and no request is
                    // built.
                    if (name.isEmpty()) {
                        result.error("-1", "routeName is Empty or null ", null)
                        return@also
                    }
                    // 将本次pushRoute的id作为唯一id返回给客户端
                    result.success(uniqueId)
                    it.uniqueId = uniqueId
                    val matchResult = "([a-zA-Z]+)://.*".toRegex().containsMatchIn(name)
                    Log.d(TAG, "onMethodCall()----> matchResult is $matchResult")
                    val request: SchemeRequest? = if (matchResult) {
                        // parse scheme arguments
                        var schemeUrl = name

                        // Arguments become key=value pairs joined by &. Keys are appended as they
                        // are. Scalar values are encoded as text, and anything else as encoded
                        // Gson JSON, which turns a null value into the text null. For example,
                        // {id=5, tags=[a]} gives id=5&tags=%5B%22a%22%5D.
                        val argList = StringBuffer()
                        it.arguments?.entries?.forEach { entry ->
                            if (argList.isNotEmpty()) argList.append("&")
                            argList.append("${entry.key}=")
                            when (entry.value) {
                                is String, is Char, is Boolean, is Number -> argList.append(
                                    Uri.encode(
                                        entry.value?.toString()
                                    )
                                )

                                else -> {
                                    val dataJson = Gson().toJson(entry.value)
                                    argList.append(Uri.encode(dataJson))
                                }
                            }
                        }
                        val index = schemeUrl.indexOf("?")

                        schemeUrl = when {
                            index < 0 -> {
                                "$schemeUrl?$argList"
                            }

                            index == schemeUrl.length - 1 -> {
                                "$schemeUrl$argList"
                            }

                            else -> {
                                "$schemeUrl&$argList"
                            }
                        }
                        SchemeRequest.build {
                            defaultUniqueId = it.uniqueId
                            context = SchemeManager.appContext
                            uri = Uri.parse(schemeUrl)
                            // ReplyCallback with the same id sends the scheme outcome back to
                            // Flutter as popRoute.
                            callback = ReplyCallback(uniqueId)
                        }.also { request ->
                            Log.d(TAG, "onMethodCall: scheme uri is ${request.uri}")
                        }
                    } else {
                        // 如果非has scheme, 尝试先获取外部的实现decode
                        // A null result from the decoder means nothing is processed. appContext
                        // must be set here, or this throws.
                        routeDecoder?.decode(it, SchemeManager.appContext!!).also { request ->
                            Log.d(TAG, "onMethodCall: scheme uri is ${request?.uri}")
                        }
                    }
                    // A null request, whether the decoder declined or no decoder exists, leaves
                    // the push unprocessed even though success was already sent.
                    request?.let { r -> SchemeManager.instance.process(r) }
                }
            }

            "popRoute" -> {
                val json = call.arguments.toString()
                // The uniqueId in the JSON selects the activity: a RouteHost handles the pop
                // itself, any other activity is finished, and no match does nothing.
                val popResult = Gson().fromJson(json, CallbackResult::class.java)
                val activity = RouteActivityLifecycle.instance.getActivityByUniqueId(popResult.uniqueId)
                if (activity is RouteHost) {
                    activity.onPopRoute(popResult)
                } else {
                    activity?.finish()
                }
            }

            else -> result.notImplemented()
        }
    }
}
