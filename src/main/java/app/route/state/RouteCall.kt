/*
 * Describes a route call by name, arguments and uniqueId. toString serializes it with a new Gson
 * instance each time, using the annotated key names.
 */
package app.route.state

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class RouteCall(
    @SerializedName("name")
    var name: String?,
    @SerializedName("arguments")
    var arguments: Map<String, Any?>?,
    @SerializedName("uniqueId")
    var uniqueId: String?
) {

    override fun toString(): String {
        return Gson().toJson(this)
    }

}
