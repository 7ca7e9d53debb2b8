/*
 * Handles /titleBar by applying a title bar configuration to the attached web view delegate, or
 * hiding the bar when none is given. It then reports result to the callback: 0 when a delegate was
 * present, -1 otherwise.
 */
package app.scheme.web

import app.scheme2.PathDispatcher
import app.scheme2.SchemeParamsParser
import app.scheme2.SchemeRequest
import app.scheme2.SchemeResponse
import app.webview.WebViewDelegate
import webview.titlebar.TitleBarConfig
import com.tencent.mars.xlog.Log

/**
 * 处理 titleBar 请求
 * mnyl://titleBar?params={"titleBar":""}
 */
class TitleBarDispatcher: PathDispatcher {

  override fun dispatcher(schemeRequest: SchemeRequest): Boolean{

    var titleBarJSON = ""
    // A parse failure is swallowed and leaves titleBarJSON empty, which hides the title bar below.
    try{
      val json = SchemeParamsParser().parseParams(schemeRequest)
      // optString returns a nested object's JSON text, so either a string or an object under
      // titleBar reaches fromJson.
      titleBarJSON=json.optString("titleBar")
      logTitleBar(titleBarJSON)
    }catch (e: Exception){
      e.printStackTrace()
    }
    val extra = schemeRequest.extra

    var result = 0

    if(extra is WebViewDelegate) {
      val titleBarController = extra.titleBarController

      // 空字符串时隐藏标题栏
      if (titleBarJSON.isEmpty()) {
        titleBarController.setTitleBarVisible(false)  // 隐藏标题栏
      } else {
        // 有有效内容时才解析并应用配置
        val config = TitleBarConfig.fromJson(titleBarJSON)
        titleBarController.applyConfig(config)
      }
    }else{
      result = -1
    }

    // The response is sent even without a delegate, so callers can see the -1.
    schemeRequest.callback?.let {
      val schemeResponse = SchemeResponse()
      schemeResponse.put("result", result)
      it.onSuccess(schemeResponse)
    }
    return true
  }
  private fun logTitleBar(s: String){
    Log.d("scheme titleBar", s)
  }
  override fun getExpectedPath() = "/titleBar"
}
