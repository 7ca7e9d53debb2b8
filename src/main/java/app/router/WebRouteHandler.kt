/*
 * Opens http and https URLs in a web view, appending the request's unique id as a uniqueId query
 * parameter and taking the page title from a titleBar parameter when present.
 */
package app.router

import app.scheme2.SchemeDispatcher
import app.scheme2.SchemeRequest
import app.webview.builder.WebViewLauncherImpl

class WebRouteHandler : SchemeDispatcher {

    override fun handle(request: SchemeRequest): Boolean {
        val uniqueId = request.uniqueId
        var urlStr = request.uri.toString()
        var title = ""
        if (urlStr.indexOf("?") < 0) {
            urlStr += "?uniqueId=$uniqueId"
        } else {
            val split = urlStr.split("?")
            if (split[1].indexOf("&titleBar=") > -1) {
                // Ten is the length of &titleBar=, so the title runs from just after it to the
                // next ampersand; for example, a=1&titleBar=Home&b=2 gives Home.
                title = split[1].substring(split[1].indexOf("&titleBar=") + 10)
                if (title.indexOf("&") > -1) {
                    title = title.substring(0, title.indexOf("&"))
                }
            }
            // No separator is added when the first ? or an & is the last character, so the id is
            // not preceded by a doubled delimiter.
            urlStr += if (urlStr.indexOf("?") == urlStr.length - 1 || urlStr.indexOf("&") == urlStr.length - 1) {
                "uniqueId=$uniqueId"
            } else {
                "&uniqueId=$uniqueId"
            }
        }
        val launcher = WebViewLauncherImpl().withContext(request.context!!)
        launcher.setUrlAndTitle(urlStr, title)
        launcher.start()

        return true
    }

    override fun accepts(request: SchemeRequest): Boolean {
        val uri = request.uri.toString()
        return uri.startsWith("http://") || uri.startsWith("https://")
    }

    override fun expectedScheme(): String {
        return ""
    }

}
