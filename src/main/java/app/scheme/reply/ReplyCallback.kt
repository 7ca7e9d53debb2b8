/*
 * Turns a scheme outcome into a Flutter popRoute carrying the unique id of the push. Success sends
 * the response data as the result, and an error sends a null result and drops the message.
 */
package app.scheme.reply

import app.route.plugin.RouteBridge
import app.route.state.CallbackResult
import app.scheme2.SchemeCallback
import app.scheme2.SchemeResponse

class ReplyCallback(private val uniqueId: String) : SchemeCallback {
    override fun onSuccess(schemeResponse: SchemeResponse) {
        RouteBridge.popRoute(
            CallbackResult(
                result = schemeResponse.data, uniqueId = uniqueId
            )
        )
    }

    override fun onError(errorMsg: String) {
        RouteBridge.popRoute(
            CallbackResult(
                result = null,
                uniqueId = uniqueId,
            )
        )
    }
}
