/*
 * Invocation handler that ignores every call; handleCall returns Unit, and invoke returns that as
 * the result of any proxied method.
 */
package app.privacy

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

object NoOpInvocationHandler : InvocationHandler {
    override fun invoke(proxy: Any?, method: Method?, args: Array<out Any?>?): Any {
        return handleCall(proxy, method, args)
    }

    private fun handleCall(proxy: Any?, method: Method?, args: Array<out Any?>?) {
    }
}
