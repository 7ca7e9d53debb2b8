/*
 * Handles /open by reading url and an optional titleBar from the params and launching the web view
 * builder with them.
 */
package app.scheme.web

import app.scheme2.PathDispatcher
import app.scheme2.SchemeParamsParser
import app.scheme2.SchemeRequest
import app.webview.builder.WebViewLauncherImpl

/**
 * 处理 open 请求
 * mnyl://open?params={"url":"", "titleBar":""}
 */
class OpenDispatcher: PathDispatcher {

  override fun dispatcher(schemeRequest: SchemeRequest): Boolean{

    val json = SchemeParamsParser().parseParams(schemeRequest)
    // url is required and getString throws when it is missing, while a missing titleBar becomes an
    // empty string.
    val url=json.getString("url")
    val titleBar=json.optString("titleBar")
    // Nothing launches without both a context and a URI, yet true is still returned.
    if (schemeRequest.context != null && schemeRequest.uri != null) {
      val builder = WebViewLauncherImpl()
        .withContext(schemeRequest.context!!)  // 使用 SchemeRequest 中的 Context
      builder.setUrlAndTitle(url, titleBar)
      builder.start()
    }
    return true
  }
  override fun getExpectedPath() = "/open"
}
