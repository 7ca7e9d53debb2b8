/*
 * A hook the host app supplies; returning null means the route call is dropped.
 */
package app.route.host

import android.content.Context
import app.route.state.RouteCall
import app.scheme2.SchemeRequest

/**
 * flutter 原始调用路由，需要再次解码，由外部转化为scheme请求
 */
fun interface RouteDecoder {
    fun decode(routeCall: RouteCall, context: Context): SchemeRequest?
}
