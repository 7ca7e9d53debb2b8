/*
 * Builds JavaScript that native code runs in the page to call its global callback and resume
 * functions.
 */
package app.util.appinfo

import org.json.JSONObject

/**
 * 原生回调网页的脚本，参数都以 JS 字符串字面量传入
 */
object JsScripts {

    @JvmStatic
    fun buildCallbackScript(path: String?, callId: String?, data: String?): String =
        "window.ysjkwebview_callback&&window.ysjkwebview_callback(" +
            "${quote(path)},${quote(callId)},${quote(data)})"

    @JvmStatic
    fun buildResumeScript(): String = "window.ysjkwebview_resume&&window.ysjkwebview_resume()"

    /**
     * JSONObject.quote escapes and double-quotes the text, so any string becomes a valid JS
     * literal.
     */
    private fun quote(s: String?): String = if (s == null) "null" else JSONObject.quote(s)
}
