package app.scheme2

/**
 * 定义 uri 请求的回调
 */
interface SchemeCallback {

    /**
     * CallbackRegistry calls either this or onError once per registration, then removes it.
     */
    fun onSuccess(data: SchemeResponse)

    fun onError(error: String)

}
