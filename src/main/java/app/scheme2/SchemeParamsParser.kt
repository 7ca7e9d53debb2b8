/*
 * Reads the params query parameter as a JSONObject. checkNotNull throws IllegalStateException when
 * the URI or the parameter is missing.
 */
package app.scheme2

import org.json.JSONObject

class SchemeParamsParser {

    companion object {
        private val paramsKey = "params"
    }

    fun parseParams(schemeRequest: SchemeRequest): JSONObject {
        return JSONObject(checkNotNull(schemeRequest.uri?.getQueryParameter(paramsKey)))
    }

}
