/*
 * Builds the JSON argument object for opening a web page, nesting the title and back-button
 * visibility under titleBar.
 */
package app.util.appinfo

import org.json.JSONObject

/**
 * mnyl://web/open 的参数：{"url":…, "titleBar":{"title":…, "left":{"show":showBack}}}
 */
object WebLaunchParams {

    @JvmStatic
    fun buildLaunchParams(url: String, title: String, showBack: Boolean): JSONObject =
        JSONObject()
            .put("url", url)
            .put("titleBar", JSONObject().put("title", title).put("left", JSONObject().put("show", showBack)))
}
