package app.scheme2

/**
 * 按 scheme 分发
 */
interface SchemeDispatcher {

    fun expectedScheme(): String

    /**
     * Returning true for a null uri makes SchemeManager call handle, so handle must cope without a
     * uri.
     */
    fun accepts(schemeRequest: SchemeRequest): Boolean {
        val uri = schemeRequest.uri
        val callback = schemeRequest.callback
        // a request without uri reports the error but still counts as accepted
        if (uri == null) {
            callback?.onError("Scheme maybe not null!")
            return true
        }
        // A uri without a scheme never matches.
        val actualScheme = uri.scheme
        val expectedScheme = expectedScheme()
        return expectedScheme == actualScheme
    }

    fun handle(request: SchemeRequest): Boolean

}
