/*
 * Implemented by activities that handle a Flutter popRoute themselves instead of simply being
 * finished.
 */
package app.route.host

import app.route.state.CallbackResult

interface RouteHost {
    fun onPopRoute(result: CallbackResult)

    fun getRouteName(): String?
}
