/*
 * Handles /save. Params carrying a bizCode go to the first matching handler in bizDispatchers.
 * Otherwise a type of login forwards the whole request to the login scheme dispatcher. Every
 * outcome returns true, including unknown types and bizCodes that match no handler; those fall
 * through to the type check.
 */
package app.flutter.audio

import app.login.SchemeDispatcher
import app.router.ParamHandler
import app.scheme.data.biz.Biz3001Dispatcher
import app.scheme2.PathDispatcher
import app.scheme2.SchemeParamsParser
import app.scheme2.SchemeRequest
import org.json.JSONObject

class SaveDispatcher: PathDispatcher {

  /**
   * Checked in list order, and the first handler whose accepts returns true wins, so order matters
   * if codes overlap.
   */
  private val bizDispatchers: List<ParamHandler<SchemeRequest>> = listOf(
    Biz3001Dispatcher()
  )

  override fun dispatcher(schemeRequest: SchemeRequest): Boolean{
    val params = SchemeParamsParser().parseParams(schemeRequest)
    // 处理有 bizCode 的参数
    if (dispatchBizCode(params, schemeRequest)) {
      return true
    }
    val type = params.optString("type")
    when (type) {
      "login" -> {
        SchemeDispatcher.instance.dispatchScheme(schemeRequest)
      }
    }
    return true
  }

  // 处理 bizCode 的方法
  private fun dispatchBizCode(jsonObject: JSONObject, schemeRequest: SchemeRequest): Boolean {
    if (jsonObject.has("bizCode")) {
      val bizCode = jsonObject.getString("bizCode")
      bizDispatchers.forEach { dispatcher ->
        if (dispatcher.accepts(bizCode)) {
          dispatcher.handleParams(jsonObject, schemeRequest)
          // This return exits dispatchBizCode from inside the forEach lambda and skips the
          // remaining handlers; the handler's own Boolean result is ignored.
          return true
        }
      }
    }
    return false
  }

  override fun getExpectedPath() = "/save"
}
