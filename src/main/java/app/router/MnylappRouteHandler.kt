/*
 * Handles the mnylapp scheme by unwrapping a nested link query parameter and feeding it back into
 * SchemeManager, so one URL can carry another.
 */
package app.router

import app.scheme2.SchemeDispatcher
import app.scheme2.SchemeManager
import app.scheme2.SchemeRequest
import com.tencent.mars.xlog.CCLogger

class MnylappRouteHandler : SchemeDispatcher {

    override fun handle(request: SchemeRequest): Boolean {

        val link: String = extractLink(request)
        CCLogger.d(
            "MnylappProtocolDispatcher",
            "dispatcher()---> link params is $link"
        )
        if (link.isNotEmpty()) {
            SchemeManager.instance.processUrl(link)
        }
        return true
    }

    /** 提取 link 参数 */
    fun extractLink(request: SchemeRequest): String {
        // checkNotNull throws when the request has no URI; a missing link yields an empty string,
        // which handle skips.
        return checkNotNull(request.uri).getQueryParameter("link").orEmpty()
    }

    override fun expectedScheme(): String {
        return "mnylapp"
    }

}
