/*
 * One lazily created dispatcher passes each SchemeRequest to every registered callback, in the
 * order they were registered.
 */
package app.login

import app.scheme2.SchemeRequest
import org.json.JSONException
import java.util.ArrayList

class SchemeDispatcher {
    
    companion object {
        
        @JvmStatic
        val instance = Holder.instance
    }

    private object Holder {
        val instance = SchemeDispatcher()
    }

    private val callbacks: MutableList<SchemeCallback> = ArrayList()

    @Throws(JSONException::class)
    fun dispatchScheme(schemeRequest: SchemeRequest) {

        // A JSONException thrown by one callback stops the loop, so later callbacks do not see
        // that request.
        for(callback in callbacks)
            callback.onSchemeRequest(schemeRequest)
    }
    
    /**
     * Duplicates are kept, so a callback registered twice is called twice.
     */
    fun registerCallbacks(vararg loginCallbacks: SchemeCallback) {
        
        callbacks.addAll(loginCallbacks)
    }
}
