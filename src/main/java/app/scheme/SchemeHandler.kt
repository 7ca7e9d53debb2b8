/*
 * Handles a scheme request by parsing its params for a type and a data string, clearing
 * MainPageUrlProvider's cache, and then saving data under the type key through SpPrefsPlugin.
 */
package app.scheme

import app.login.SchemeCallback
import app.prefs.SpPrefsPlugin
import app.privacy.MainPageUrlProvider
import app.scheme2.SchemeParamsParser
import app.scheme2.SchemeRequest

class SchemeHandler : SchemeCallback {

    override fun onSchemeRequest(request: SchemeRequest) {
        val parser = SchemeParamsParser()
        val params = parser.parseParams(request)

        val type = params.getString("type")
        val data = params.getString("data")

        MainPageUrlProvider.instance.clearCache()

        dispatchMessage(type, data)
    }

    fun dispatchMessage(type: String, data: String) {
        SpPrefsPlugin.saveString(type, data)
    }
}
