/*
 * Contract for receivers of a SchemeRequest; handling may throw JSONException.
 */
package app.login

import app.scheme2.SchemeRequest
import org.json.JSONException

interface SchemeCallback {
    
    @Throws(JSONException::class)
    fun onSchemeRequest(request: SchemeRequest)
}
