/*
 * Handles /home_tab by reading show from the params JSON and telling the attached web view
 * delegate whether to show the home tab.
 */
package app.scheme.tab

import app.scheme2.PathDispatcher
import app.scheme2.SchemeRequest
import app.webview.WebViewDelegate
import org.json.JSONObject

/**
 * mnyl://home_tab?params={"show":"200"}
 */
class HomeTabDispatcher: PathDispatcher {

  override fun dispatcher(schemeRequest: SchemeRequest): Boolean{
    // 解析失败时默认显示
    var homeTabVisible = true
    try {
      val params = JSONObject(schemeRequest.uri?.getQueryParameter("params")?:"")
      val show = params.optInt("show")
      // Only show equal to 1 makes it visible; {"show":"200"} or a missing key hides it.
      homeTabVisible = show == 1
    }catch (e: Exception){
      e.printStackTrace()
    }finally {
      (schemeRequest.extra as? WebViewDelegate)?.let {
        it.notifyVisibility(homeTabVisible)
      }
    }
    return true
  }
  override fun getExpectedPath() = "/home_tab"
}
