/*
 * Converts between JSON and objects with one shared Gson instance.
 */
package app.util

import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson

object GsonUtil {
    private var gson: Gson? = Gson()
    fun <T> fromJson(json: String?, clazz: Class<T>): T? {
        // Null or empty input logs a warning and returns null before reaching Gson.
        if (TextUtils.isEmpty(json)) {
            Log.w("GsonUtil","convert2JsonObject()--->: json maybe not empty!")
            return null
        }
        return gson?.fromJson(json, clazz)
    }

    fun toJson(result : Any?) : String? {
        return gson?.toJson(result)
    }
}
