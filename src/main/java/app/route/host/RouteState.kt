/*
 * Keeps the route that a Flutter host screen shows. It is read from the activity intent or the
 * fragment arguments at construction, replaced by onNewIntent, saved to and restored from a
 * Bundle, and pushed to Flutter through dispatchRoute. The reply id serves as the page id and as
 * the key under which Flutter's answer completes or fails the CallbackRegistry entry. The
 * dispatched flag allows one push per route and is reset only when a new intent carrying a reply
 * id arrives.
 */
package app.route.host

import android.content.Intent
import android.os.Bundle
import app.route.plugin.RouteBridge
import app.route.state.RouteCall
import app.scheme2.CallbackRegistry
import app.scheme2.SchemeResponse
import com.google.gson.Gson
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterFragment
import io.flutter.plugin.common.MethodChannel
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * 代理 FlutterActivity
 */
class RouteState {

    companion object {

        fun generateId(): String {
            return UUID.randomUUID().toString().replace("_", "")
        }

        const val EXTRA_REPLY_ID = "extra_reply_id";

        const val DATA_KEY = "data"
    }

    /**
     * Held weakly so this state does not keep a finished activity alive. getIntent returns null
     * once the activity is gone, or when this state was built from a fragment.
     */
    private var activityRef: WeakReference<FlutterActivity>? = null

    /**
     * Fallback reply id, used only when the route carries none.
     */
    private val uniqueId: String = generateId()
    private var route: RouteCall? = null

    constructor(activity: FlutterActivity) {
        activityRef = WeakReference(activity)
        val intent = getIntent()
        route = RouteCall(
            intent?.getStringExtra("routeName"),
            intent?.getSerializableExtra("arguments") as? Map<String, Any?>,
            intent?.getStringExtra(EXTRA_REPLY_ID)
        )
    }

    constructor(fragment: FlutterFragment) {
        fragmentRef = WeakReference(fragment)
        val args = fragment.arguments
        route = RouteCall(
            args?.getString("routeName"),
            args?.getSerializable("arguments") as? Map<String, Any?>,
            args?.getString(EXTRA_REPLY_ID)
        )
    }

    fun onDetach() {
    }

    private var fragmentRef: WeakReference<FlutterFragment>? = null

    private var dispatched: Boolean = false

    fun getIntent() = activityRef?.get()?.intent

    fun getArguments(): Map<String, Any?>? {
        return route?.arguments
    }

    fun getRouteName(): String? {
        return route?.name
    }

    fun getPageId(): String {
        return getReplyId()
    }

    /**
     * Example: a route read from an intent without the reply extra has a null uniqueId, so this
     * returns the state's own generated id, which stays fixed for this object.
     */
    fun getReplyId(): String {
        return route?.uniqueId ?: uniqueId
    }

    fun onNewIntent(intent: Intent?) {
        updateFromIntent(intent = intent)
    }

    fun updateFromIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        // An intent without a reply id is ignored, which leaves the current route and the
        // dispatched flag unchanged.
        if (!intent.hasExtra(EXTRA_REPLY_ID)) {
            return
        }
        dispatched = false
        route = RouteCall(
            intent.getStringExtra("routeName"),
            intent.getSerializableExtra("arguments") as? Map<String, Any?>,
            intent.getStringExtra(EXTRA_REPLY_ID)
        )
    }

    /**
     * Each saved value wins. A missing key falls back to what construction already read, so the
     * route keeps the same reply id across recreation.
     */
    fun restore(savedInstanceState: Bundle) {
        route = RouteCall(
            savedInstanceState.getString("routeName") ?: getRouteName(),
            savedInstanceState.getSerializable("arguments") as? Map<String, Any?> ?: getArguments(),
            savedInstanceState.getString(EXTRA_REPLY_ID) ?: getReplyId()
        )
    }

    fun startRoute() {
        dispatchRoute()
    }

    fun save(outState: Bundle) {
        if (getReplyId() != null) {
            outState.putString(EXTRA_REPLY_ID, getReplyId())
        }
        if (getArguments() != null) {
            outState.putSerializable("arguments", getArguments() as? Serializable)
        }
        if (getRouteName() != null) {
            outState.putString("routeName", getRouteName())
        }
    }

    fun dispatchRoute() {
        if (dispatched) {
            return
        }
        dispatched = true
        RouteBridge.pushRoute(
            route = RouteCall(
                name = getRouteName(), arguments = getArguments(), uniqueId = getReplyId()
            ),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    // A String result is stored as it is, and any other non-null value as its Gson
                    // JSON; for example, a map {a=1} becomes {"a":1}. A null result completes the
                    // entry with no data key.
                    CallbackRegistry.instance.complete(getReplyId(), SchemeResponse().apply {
                        val data = result?.let {
                            when (it) {
                                is String -> it
                                else -> Gson().toJson(it)
                            }
                        }
                        if (data != null) {
                            put(DATA_KEY, data)
                        }
                    })
                }

                override fun error(
                    errorCode: String?, errorMessage: String?, errorDetails: Any?
                ) {
                    // The error code takes priority over the message; with neither, the entry
                    // fails with empty error text.
                    CallbackRegistry.instance.fail(
                        getReplyId(), error = errorCode ?: errorMessage ?: ""
                    )
                }

                override fun notImplemented() {
                    CallbackRegistry.instance.fail(getReplyId(), error = "")
                }
            }
        )
    }

}
