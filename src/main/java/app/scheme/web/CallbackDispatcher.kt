/*
 * Handles /callback. When the bizCode matches a handler in callbackDispatchers, that handler takes
 * the request. All other requests complete the pending callback registered under uniqueId with a
 * response holding the data string. Both paths return true.
 */
package app.scheme.web

import app.bridge.hr.HrThresholdHandler
import app.router.ParamHandler
import app.scheme2.CallbackRegistry
import app.scheme2.PathDispatcher
import app.scheme2.SchemeParamsParser
import app.scheme2.SchemeRequest
import app.scheme2.SchemeResponse
import com.tencent.mars.xlog.CCLogger
import org.json.JSONObject

class CallbackDispatcher : PathDispatcher {
  // 可在此添加其他 ParamHandler
  private val callbackDispatchers: List<ParamHandler<SchemeRequest>> = listOf(
    HrThresholdHandler()   // 心率阈值分发
  )

  override fun dispatcher(schemeRequest: SchemeRequest): Boolean{
    CCLogger.i("schemeRequest","schemeRequest uri = ${schemeRequest.uri}")

    val params = SchemeParamsParser().parseParams(schemeRequest)

    // Read before the bizCode check, so data is required even for bizCode requests; getString
    // throws when it is absent.
    val data = params.getString("data")

    if (dispatchBizCode(params, schemeRequest)) {
      return true
    }

    // Selects the waiting entry in CallbackRegistry; a missing key throws.
    val uniqueId = params.getString("uniqueId")
    val schemeRegistry = CallbackRegistry.instance

    val schemeResponse = SchemeResponse()
    schemeResponse.put("data",data)
    schemeRegistry.complete(uniqueId,schemeResponse)
    return true
  }

  // 处理 bizCode
  private fun dispatchBizCode(jsonObject: JSONObject, schemeRequest: SchemeRequest): Boolean {
    if (jsonObject.has("bizCode")) {
      val bizCode = jsonObject.getString("bizCode")
      callbackDispatchers.forEach { dispatcher ->
        if (dispatcher.accepts(bizCode)) {
          dispatcher.handleParams(jsonObject, schemeRequest)
          // Returning from inside the lambda ends the search at the first accepting handler, and
          // the registry is then left uncompleted.
          return true
        }
      }
    }
    return false
  }
  override fun getExpectedPath() = "/callback"
}
