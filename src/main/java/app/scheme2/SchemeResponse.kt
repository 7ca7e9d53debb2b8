/*
 * Collects key-value results for callbacks. put returns this, so calls can be chained.
 */
package app.scheme2

class SchemeResponse {

    val data = mutableMapOf<String, Any>()

    fun put(key: String, resp: Any): SchemeResponse {
        data[key] = resp
        return this
    }

}
