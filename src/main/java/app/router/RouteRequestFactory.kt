/*
 * Turns a RouteCall into a SchemeRequest aimed at a flutter URI built from the call's name,
 * carrying the context, arguments and unique id.
 */
package app.router

import android.content.Context
import android.net.Uri
import app.route.host.RouteDecoder
import app.route.state.RouteCall
import app.scheme.reply.ReplyCallback
import app.scheme2.SchemeRequest

class RouteRequestFactory : RouteDecoder {
    override fun decode(state: RouteCall, context: Context): SchemeRequest {
        return SchemeRequest.build {
            setUri(Uri.parse("mnyl://flutter/" + state.name))
            setContext(context)
            setPayload(state.arguments)
            setDefaultUniqueId(state.uniqueId)
            // A reply callback is attached only when uniqueId is non-null.
            state.uniqueId?.let { setCallback(ReplyCallback(it)) }
        }
    }
}
