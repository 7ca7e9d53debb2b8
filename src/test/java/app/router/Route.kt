/*
 * Wraps one router call for tests: building it sends the request at once, keeps whether it was
 * handled, and collects every success map or error string in arrival order, so tests see both the
 * answer and how often it came.
 */
package app.router

import android.content.Context
import android.net.Uri
import app.scheme2.SchemeCallback
import app.scheme2.SchemeManager
import app.scheme2.SchemeRequest
import app.scheme2.SchemeResponse
import org.robolectric.RuntimeEnvironment

/** Sends [url] through the app's scheme router with a callback that records each answer. */
class Route(url: String?, context: Context? = RuntimeEnvironment.getApplication(), extra: Any? = null) : SchemeCallback {
    val answers = mutableListOf<Any>()
    val request = SchemeRequest.build {
        uri = url?.let(Uri::parse); this.context = context; this.extra = extra; callback = this@Route
    }
    /**
     * Property initializers run in order, so answers and request exist before process runs and a
     * synchronous callback has a list to append to.
     */
    val handled = SchemeManager.instance.process(request)
    override fun onSuccess(data: SchemeResponse) { answers += data.data.toMap() }
    override fun onError(error: String) { answers += error }
}
