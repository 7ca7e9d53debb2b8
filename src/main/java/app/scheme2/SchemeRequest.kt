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
     * The uniqueId property gets the generated defaultUniqueId; the second id argument is not
     * kept.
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
        var context: Context? = null
        var uri: Uri? = null
        var payload: Any? = null
        val uniqueId: String? = null
        var callback: SchemeCallback? = null
        // Every Builder draws a new id, even when no callback is ever set.
        var defaultUniqueId: String? = RouteState.idFactory.newId()
        var extra: Any? = null

        // the callback is registered under the generated id before the request is built
        fun build(): SchemeRequest {
            val uniqueId = defaultUniqueId
            val callback = callback
            // Without a callback nothing is registered, so complete and fail return false for this
            // id.
            if (uniqueId != null && callback != null) {
                CallbackRegistry.instance.register(uniqueId, callback)
            }
            return SchemeRequest(this)
        }
    }

    companion object {

        @JvmStatic
        fun build(block: (Builder) -> Unit): SchemeRequest {
            val builder = Builder()
            block.invoke(builder)
            return builder.build()
        }
    }

}
