/*
 * A request that carries the context, URI, payload, callback and extra data through the
 * dispatchers. Requests are made through Builder, usually with the build block. Each Builder takes
 * a fresh id from RouteState, and when a callback is set, build registers that callback in
 * CallbackRegistry under the id, so a later complete or fail call can reach it.
 */
package app.scheme2

import android.content.Context
import android.net.Uri
import app.route.host.RouteState

class SchemeRequest(
    val context: Context?,
    val uri: Uri?,
    val uniqueId: String?,
    _uniqueId: String?,
    val payload: Any?,
    val callback: SchemeCallback?,
    val extra: Any?
) {

    /**
     * Copies the builder's fields, and the request's uniqueId comes from defaultUniqueId.
     */
    private constructor(builder: Builder) : this(
        builder.context,
        builder.uri,
        builder.defaultUniqueId,
        builder.uniqueId,
        builder.payload,
        builder.callback,
        builder.extra
    )

    class Builder {
        @JvmField var context: Context? = null
        @JvmField var uri: Uri? = null
        @JvmField var payload: Any? = null
        val uniqueId: String? = null
        @JvmField var callback: SchemeCallback? = null
        // Generated when each Builder is created. setDefaultUniqueId can replace it, and a null id
        // skips callback registration.
        @JvmField var defaultUniqueId: String? = RouteState.generateId()
        @JvmField var extra: Any? = null

        fun setContext(context: Context?) { this.context = context }
        fun setUri(uri: Uri?) { this.uri = uri }
        fun setPayload(payload: Any?) { this.payload = payload }
        fun setCallback(callback: SchemeCallback?) { this.callback = callback }
        fun setDefaultUniqueId(defaultUniqueId: String?) { this.defaultUniqueId = defaultUniqueId }
        fun setExtra(extra: Any?) { this.extra = extra }

        // the callback is registered under the generated id before the request is built
        fun build(): SchemeRequest {
            // Local copies let the null checks smart-cast these mutable fields.
            val uniqueId = defaultUniqueId
            val callback = callback
            if (uniqueId != null && callback != null) {
                CallbackRegistry.instance.register(uniqueId, callback)
            }
            return SchemeRequest(this)
        }
    }

    companion object {

        @JvmStatic
        fun build(block: Builder.() -> Unit): SchemeRequest {
            val builder = Builder()
            // The block runs before build, so any id or callback it sets is used for registration.
            block.invoke(builder)
            return builder.build()
        }
    }

}
