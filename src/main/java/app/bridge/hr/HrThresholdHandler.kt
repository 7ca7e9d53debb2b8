/*
 * Handles biz code 2001 by reading the integer hrThreshold from the JSON data object and storing
 * it in PrefsStore under the same key, using the request's context.
 */
package app.bridge.hr

import app.storage.PrefsStore
import app.router.ParamHandler
import app.scheme2.SchemeRequest
import org.json.JSONObject

class HrThresholdHandler : ParamHandler<SchemeRequest> {

    // biz code of the heart-rate threshold setting
    override fun accepts(bizCode: String): Boolean {
        return "2001" == bizCode
    }

    override fun handleParams(jsonObject: JSONObject, schemeRequest: SchemeRequest): Boolean {
        val data = jsonObject.get("data")
        applyThreshold(data, schemeRequest)
        return true
    }

    private fun applyThreshold(data: Any?, request: SchemeRequest) {
        // A data value that is not a JSON object is ignored, yet handleParams still reports the
        // request as handled.
        if (data !is JSONObject) {
            return
        }
        val threshold = data.getInt("hrThreshold")
        PrefsStore.put("hrThreshold", threshold, request.context!!)
    }
}
