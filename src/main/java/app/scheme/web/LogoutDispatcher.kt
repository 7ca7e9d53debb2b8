/*
 * Handles /logout by removing the patient_SN and login preferences, the stored hrThreshold entry
 * and the main page URL provider's cache.
 */
package app.scheme.web

import app.storage.PrefsStore
import app.prefs.SpPrefsPlugin
import app.privacy.MainPageUrlProvider
import app.scheme2.PathDispatcher
import app.scheme2.SchemeRequest

class LogoutDispatcher: PathDispatcher {

  override fun dispatcher(schemeRequest: SchemeRequest): Boolean{
    SpPrefsPlugin.removePrefs("patient_SN","login")
    // A null context throws here, after the preferences have already been removed.
    val context = schemeRequest.context!!
    //退出登录时清除阀值
    PrefsStore.remove("hrThreshold", context)
    MainPageUrlProvider.instance.clearCache()
    return true
  }
  override fun getExpectedPath() = "/logout"
}
