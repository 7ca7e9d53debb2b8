/*
 * Builds a RouteFlutterFragment bound to the cached default engine and adds the route name,
 * arguments and reply id to its argument Bundle, under the same keys that RouteState's fragment
 * constructor reads.
 */
package app.route.host

import android.os.Bundle
import app.route.plugin.RouteBridge
import com.ixsanex.mobile.route.android.RouteFlutterFragment
import io.flutter.embedding.android.FlutterFragment
import java.io.Serializable

class RouteFragmentBuilder : FlutterFragment.CachedEngineFragmentBuilder(
    RouteFlutterFragment::class.java, RouteBridge.DEFAULT_ENGINE_ID
) {

    private var routeName: String? = null

    private var arguments: Map<String, Any>? = null

    private var replyId: String? = null

    fun setRouteName(routeName: String?): RouteFragmentBuilder {
        this.routeName = routeName
        return this
    }

    /**
     * Each value is added only when it is non-null, so RouteState reads an absent key as null for
     * that field.
     */
    override fun createArgs(): Bundle {
        val args = super.createArgs()
        if (replyId != null) {
            args.putString(RouteState.EXTRA_REPLY_ID, replyId)
        }
        if (routeName != null) {
            args.putString("routeName", routeName)
        }
        if (arguments != null) {
            args.putSerializable("arguments", arguments as? Serializable)
        }
        return args
    }

}
