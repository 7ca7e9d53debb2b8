/*
 * Handles the flutter host by opening a Flutter route activity. Registered path dispatchers are
 * tried first. If none matches, the URI path without its leading slash becomes the route name, and
 * the intent carries the request's unique id as its reply id. The intent is started from
 * SchemeManager's application context as a new task.
 */
package app.router

import android.content.Intent
import app.route.arguments.ArgumentsParser
import app.route.host.RouteActivityIntentBuilder
import app.scheme2.HostDispatcher
import app.scheme2.PathDispatcher
import app.scheme2.SchemeManager
import url.query.QueryParser

class FlutterRouteHandler : HostDispatcher {

    private var routes: MutableList<PathDispatcher> = ArrayList()

    private object Holder {
        private val instance: FlutterRouteHandler = FlutterRouteHandler()
        fun getInstance(): FlutterRouteHandler {
            return instance
        }
    }

    companion object {
        val instance: FlutterRouteHandler
            get() {
                return Holder.getInstance()
            }
    }

    override fun handle(request: app.scheme2.SchemeRequest): Boolean {
        for (route in this.routes) {
            if (route.matchesUri(request.uri)) {
                return route.dispatcher(request)
            }
        }
        val key = request.uri!!.path?.substring(1)
        var query: Map<String?, Any?>? = QueryParser.parseQuery(request.uri.toString())
        val params = query?.get("params")
        // A map payload replaces the query map, but params has already been read from the URI
        // query.
        query = request.payload as? Map<String?, Any?> ?: query
        // Arguments are parsed from the string form of params when params exists or the chosen map
        // is null or empty; otherwise the map itself is used.
        val arguments = if (query == null || query.isEmpty() || params != null) {
            ArgumentsParser.parseArguments(params.toString())
        } else {
            query
        }
        val intent = RouteActivityIntentBuilder(com.quanovo.ysjk.CRouteFlutterActivity::class.java).apply {
            setRouteName(key)
            setReplyId(request.uniqueId)
            setArguments(arguments.toMutableMap())
        }.build(SchemeManager.appContext!!).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        SchemeManager.appContext?.startActivity(intent)
        return true
    }

    override fun expectedHost(): String {
        return "flutter"
    }

}
