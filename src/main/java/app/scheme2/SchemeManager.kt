/*
 * Routes a SchemeRequest through the registered dispatchers in the order they were added, and
 * stops at the first one that both accepts and handles it. processUrl builds a request from a URL
 * string with the context stored by init, so until init runs those requests carry a null context.
 */
package app.scheme2

import android.content.Context
import android.net.Uri
import android.util.Log

class SchemeManager {

    /**
     * Order matters, because earlier dispatchers see each request first.
     */
    private val dispatchers = mutableListOf<SchemeDispatcher>()

    fun addDispatchers(vararg protocolDispatchers: SchemeDispatcher) {
        this.dispatchers.addAll(protocolDispatchers)
    }

    // returns true as soon as an accepting dispatcher handles the request
    fun process(schemeRequest: SchemeRequest): Boolean {
        Log.d("SchemeManager", "process: scheme uri is ${schemeRequest.uri}")
        try {
            for (dispatcher in dispatchers){
                if (!dispatcher.accepts(schemeRequest)){
                    continue
                }
                if (dispatcher.handle(schemeRequest)) {
                    return true
                }
            }
        } catch (e: Exception){
            // An exception from any dispatcher ends the loop and makes process return false, even
            // when a later dispatcher could have handled the request.
            e.printStackTrace()
        }
        return false
    }

    fun processUrl(url: String): Boolean {
        // No callback is set here, so building the request registers nothing in CallbackRegistry.
        val schemeRequest = SchemeRequest.build {
            uri = Uri.parse(url)
            context = appContext
        }
        return process(schemeRequest)
    }

    companion object {

        var appContext: Context? = null
            private set

        fun init(context: Context) {
            storeContext(context)
        }

        private fun storeContext(context: Context) {
            appContext = context
        }

        private val instanceHolder = lazy { SchemeManager() }

        @JvmStatic
        val instance: SchemeManager
            get() = instanceHolder.value
    }

}
