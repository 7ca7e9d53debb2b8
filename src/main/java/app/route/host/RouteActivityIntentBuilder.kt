/*
 * Builds an Intent that opens a FlutterActivity subclass on the cached engine stored under
 * RouteBridge.DEFAULT_ENGINE_ID. It adds the route name, arguments and reply id as extras, under
 * the keys RouteState reads back when the activity is created or gets a new intent.
 */
package app.route.host

import android.content.Context
import android.content.Intent
import app.route.plugin.RouteBridge
import io.flutter.embedding.android.FlutterActivity
import java.io.Serializable

class RouteActivityIntentBuilder(activityClass: Class<out FlutterActivity>) :
    FlutterActivity.CachedEngineIntentBuilder(
        activityClass, RouteBridge.DEFAULT_ENGINE_ID
    ) {

    private var routeName: String? = null

    private var arguments: Map<String?, Any?>? = null

    /**
     * Defaults to a fresh id for each builder, and setReplyId overrides it.
     */
    private var replyId: String? = RouteState.generateId()

    fun setArguments(arguments: Map<String?, Any?>?): RouteActivityIntentBuilder {
        this.arguments = arguments
        return this
    }

    fun setReplyId(replyId: String?): RouteActivityIntentBuilder {
        this.replyId = replyId
        return this
    }

    fun setRouteName(routeName: String?): RouteActivityIntentBuilder {
        this.routeName = routeName
        return this
    }

    override fun build(context: Context): Intent {
        // The arguments map goes in as a Serializable only when the map object is one, as a
        // HashMap is. Otherwise the safe cast gives null and the extra holds null.
        return super.build(context).putExtra(
            RouteState.EXTRA_REPLY_ID, replyId
        ).putExtra("routeName", routeName).putExtra("arguments", arguments as? Serializable)
    }
}
