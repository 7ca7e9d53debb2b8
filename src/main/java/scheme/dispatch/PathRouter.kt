/*
 * Routes a scheme request within one host by trying its path dispatchers in constructor order.
 */
package scheme.dispatch

import app.scheme2.HostDispatcher
import app.scheme2.PathDispatcher
import app.scheme2.SchemeRequest

/**
 * A host of the mnyl scheme: hands a request to the first of its paths that matches.
 */
abstract class PathRouter(private val host: String, private vararg val routes: PathDispatcher) : HostDispatcher {

    override fun expectedHost() = host

    override fun handle(request: SchemeRequest): Boolean {
        for (route in routes) {
            if (route.matchesUri(request.uri)) {
                // The first match decides, even when it returns false; with no routes, handle is
                // always false.
                return route.dispatcher(request)
            }
        }
        return false
    }
}
