/*
 * Lazily resolves and caches the main page URL in a single shared instance. Lookup order is the
 * in-memory field, then the "indexPage" entry of the login JSON in FlutterSharedPreferences, then
 * H5Url's environment default. clearCache resets the field so the next call repeats the lookup.
 */
package app.privacy

import app.context.AppContext
import app.h5.H5Url
import com.tencent.mars.xlog.CCLogger
import java.net.URLDecoder
import org.json.JSONObject

class MainPageUrlProvider private constructor() {
    private object SingletonHolder {
        private val instance = MainPageUrlProvider()
        fun getInstance(): MainPageUrlProvider = instance
    }

    private val tag = "MainPageUrlDelegate"
    /**
     * Empty means not yet resolved, so an empty result is looked up again on the next call.
     */
    private var indexPageUrl = ""

    companion object {
        val instance: MainPageUrlProvider = SingletonHolder.getInstance()
    }

    fun clearCache() {
        indexPageUrl = ""
    }

    // 获取主页 URL
    fun getIndexPageUrl(): String {
        // Cache miss: try the stored login JSON first.
        if (indexPageUrl.isEmpty()) {
            indexPageUrl = getIndexPageUrlFromCache()
            CCLogger.d(tag, "getIndexPageUrl()--sp_cache--> mIndexPageUrl is $indexPageUrl")
        }

        // Stored JSON gave nothing, so fall back to the environment default.
        if (indexPageUrl.isEmpty()) {
            indexPageUrl = H5Url.instance.getMainPageUrl()
            CCLogger.d(tag, "getIndexPageUrl()--env--> mIndexPageUrl is $indexPageUrl")
        }

        return indexPageUrl
    }

    // 从缓存中获取主页 URL
    private fun getIndexPageUrlFromCache(): String {
        // Read through a PrefDelegate on key "flutter.login"; AppContext.appContext must be set,
        // as the !! throws otherwise.
        val loginJson by SharedPrefsFactory.getPreference(AppContext.appContext!!, "flutter.login", "")
        CCLogger.d(tag, "getIndexPageUrlFromCache()---> loginJson is $loginJson")

        // Empty JSON, a missing or empty "indexPage", or any parse or decode error all yield "",
        // which sends getIndexPageUrl on to H5Url.
        return if (loginJson.isNotEmpty()) {
            try {
                val jsonObject = JSONObject(loginJson)
                if (jsonObject.has("indexPage")) {
                    val encodedIndexPageUrl = jsonObject.getString("indexPage")
                    if (encodedIndexPageUrl.isNotEmpty()) {
                        // Stored percent-encoded, e.g. "%2Fhome%3Fa%3D1" decodes to "/home?a=1".
                        URLDecoder.decode(encodedIndexPageUrl, "UTF-8")
                    } else ""
                } else ""
            } catch (t: Throwable) {
                CCLogger.d(tag, "getIndexPageUrlFromCache()---> Throwable:$t")
                ""
            }

        } else ""
    }


}
