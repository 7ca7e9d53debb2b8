/*
 * Result payload that is serialized to JSON with Gson. Only uniqueId and result are stored, so
 * name and arguments never reach the output, and Gson by default leaves out null fields.
 */
package app.route.state

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class CallbackResult(name: String? = null, arguments: Map<String, Any?>? = null, uniqueId: String?, result: Any?) {

    @SerializedName("uniqueId")
    var uniqueId: String? = null

    @SerializedName("result")
    var result: Any? = null

    override fun toString(): String {
        return Gson().toJson(this)
    }

    init {
        this.uniqueId = uniqueId
        this.result = result
    }
}
