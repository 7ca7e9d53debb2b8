/*
 * Gives tests a Dart side for the app's cached Flutter engine. A call reaches a plugin as if Dart
 * made it, and its answer lands in a Reply. Every message the app sends to Dart is kept as a
 * DartCall in calls. SchemeProbe lets a test answer requests of the scheme router. Each new
 * FlutterHost clears the probe's handler, so a handler set by one test does not carry over to the
 * next.
 */
package app.route.plugin

import app.scheme2.SchemeDispatcher
import app.scheme2.SchemeManager
import app.scheme2.SchemeRequest
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel

class DartCall(val channel: String, val method: String, val args: Any?, val result: MethodChannel.Result?)

class Reply : MethodChannel.Result {
    var value: Any? = null
    var error: String? = null
    /**
     * answered tells a success with a null result apart from no answer yet.
     */
    var answered = false
    override fun success(result: Any?) { value = result; answered = true }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorCode; answered = true }
    override fun notImplemented() { error = "notImplemented"; answered = true }
}

/** Answers requests of the scheme router while a test sets [handle]. */
object SchemeProbe : SchemeDispatcher {
    /**
     * Keeps the probe from joining the router twice; later settings only replace handle.
     */
    var registered = false
    /** Set by a test: the probe joins the router after the app's own dispatchers. */
    var handle: ((SchemeRequest) -> Boolean)? = null
        set(value) {
            field = value
            // Any setting, even the null that FlutterHost sets, adds the probe on first use.
            if (!registered) SchemeManager.instance.addDispatchers(this).also { registered = true }
        }
    override fun expectedScheme() = ""
    /**
     * Accepts requests only while a handler is set.
     */
    override fun accepts(schemeRequest: SchemeRequest) = handle != null
    override fun handle(request: SchemeRequest) = handle!!(request)
}

/**
 * The app's Flutter engine, as the app's start created it, with a recording Dart side.
 */
class FlutterHost {
    val calls = mutableListOf<DartCall>()
    var answer: (DartCall) -> Unit = {}
    val engine: FlutterEngine

    init {
        SchemeProbe.handle = null
        // Throws a NullPointerException if app start has not cached the engine under this id.
        engine = FlutterEngineCache.getInstance().get(RouteBridge.DEFAULT_ENGINE_ID)!!
        // answer runs on every recorded message, so a test can reply through that message's
        // result.
        engine.dartExecutor.setDartPeer { channel, method, args, result -> DartCall(channel, method, args, result).also { calls += it; answer(it) } }
    }

    fun call(channel: String, method: String, args: Any? = null) =
        Reply().also { check(engine.dartExecutor.callFromDart(channel, method, args, it)) }

    fun sent(channel: String, method: String) = calls.filter { it.channel == channel && it.method == method }
}
