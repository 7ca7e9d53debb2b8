/*
 * Dispatches by URI path. matchesUri compares the path with getExpectedPath, so a null URI never
 * matches.
 */
package app.scheme2

import android.net.Uri

interface PathDispatcher {

    fun matchesUri(uri: Uri?): Boolean {
        val actualPath = uri?.path
        return getExpectedPath() == actualPath
    }

    fun getExpectedPath(): String

    fun dispatcher(schemeRequest: SchemeRequest): Boolean

}
