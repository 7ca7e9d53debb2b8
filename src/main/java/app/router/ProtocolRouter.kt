/*
 * Top-level dispatcher for the mnyl scheme. It hands each request to the first handler in its list
 * whose matchesUri accepts the URI, and returns false when none does. List order decides which
 * handler wins if several match, and the chosen handler's own result is returned.
 */
package app.router

import scheme.dispatch.BleScheme
import scheme.dispatch.CommonScheme
import scheme.dispatch.JpushScheme
import scheme.dispatch.NativeScheme
import scheme.dispatch.WebScheme
import app.scheme2.SchemeDispatcher
import app.scheme2.SchemeRequest

class ProtocolRouter : SchemeDispatcher {
    val handlers = arrayListOf(
        BleScheme(),
        CommonScheme(),
        FlutterRouteHandler(),
        JpushScheme(),
        LocationRouteHandler(),
        NativeScheme(),
        PermissionRouteHandler(),
        WebScheme(),
        LepuDataRouteHandler()
    )

    override fun handle(request: SchemeRequest): Boolean {
        for (handler in handlers) {
            if (handler.matchesUri(request.uri)) {
                return handler.handle(request)
            }
        }
        return false
    }

    override fun expectedScheme(): String {
        return "mnyl"
    }

}
