/*
 * Turns JSON arguments, given as a JSONObject or a JSON string, into plain Kotlin maps and lists.
 * Nested objects and arrays are converted recursively by toMap and toList, which call each other.
 * For example {"a":{"b":[1,{"c":null}]}} becomes a={b=[1,{}]}, since keys with a JSON null value
 * are dropped.
 */
package app.route.arguments

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ArgumentsParser {
    @Throws(Exception::class)
    fun parseArguments(arguments: Any): Map<String?, Any?> {
        val map: Map<String?, Any?>
        // Any argument that is neither a JSONObject nor a String leaves this empty object, giving
        // an empty map.
        var jsonObject = JSONObject("{}")
        try {
            if (arguments is JSONObject) {
                jsonObject = arguments
            } else if (arguments is String) {
                jsonObject = JSONObject(arguments)
            }
            map = toMap(jsonObject)
        } catch (e: Exception) {
            e.printStackTrace()
            return emptyMap()
        }
        return map;
    }


    @Throws(JSONException::class)
    fun toMap(json: JSONObject): Map<String?, Any?> {
        // LinkedHashMap keeps keys in the order the JSON object's iterator returns them.
        val map: MutableMap<String?, Any?> = LinkedHashMap()
        val keysItr = json.keys()
        while (keysItr.hasNext()) {
            val key = keysItr.next()
            if (json.isNull(key)) {
                continue
            }

            val value = json[key]
            if (value is JSONObject) {
                map[key] = toMap(value)
            } else if (value is JSONArray) {
                map[key] = toList(value)
            } else {
                map[key] = value
            }
        }
        return map
    }

    @Throws(JSONException::class)
    fun toList(array: JSONArray): List<Any?> {
        // Unlike toMap, no element is skipped, so list positions match the array's indices.
        val list: MutableList<Any?> = ArrayList()
        var i = 0
        val size = array.length()
        while (i < size) {
            val value = array[i]
            if (value is JSONObject) {
                list.add(toMap(value))
            } else if (value is JSONArray) {
                list.add(toList(value))
            } else {
                list.add(value)
            }
            i++
        }
        return list
    }
}
