/*
 * Dispatches by URI host. matchesUri is true only when the host equals expectedHost, so a null URI
 * never matches.
 */
package app.scheme2

import android.net.Uri

/**
 * 按 uri host 分发
 */
interface HostDispatcher {

    fun matchesUri(uri: Uri?): Boolean {
        val actualHost = uri?.host
        return expectedHost() == actualHost
    }

    fun expectedHost(): String

    fun handle(request: SchemeRequest): Boolean

}
