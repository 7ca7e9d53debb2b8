/*
 * Answers /getRegisterInfo by sending the config version, OS release, a fixed device type and the
 * push registration id to the request's callback. With no callback nothing is sent, yet the path
 * still reports handled.
 */
package app.scheme.register

import android.os.Build
import app.push.PushManager
import app.scheme2.PathDispatcher
import app.scheme2.SchemeRequest
import app.scheme2.SchemeResponse
import app.util.ConfigVersionHelper

/**  mnyl://getRegisterInfo
 */
class RegisterInfoDispatcher: PathDispatcher {

  override fun dispatcher(schemeRequest: SchemeRequest): Boolean{
    // The request must carry a context; the !! throws before any callback when it is null.
    val context = schemeRequest.context!!

    schemeRequest.callback?.let {
      val schemeResponse = SchemeResponse()
      schemeResponse.put("appVersion", ConfigVersionHelper.getConfigCode(context).toString())
      schemeResponse.put("deviceOs", "android ${Build.VERSION.RELEASE}")
      schemeResponse.put("deviceType", "android")
      schemeResponse.put("jgId", PushManager.instance.getRegistrationId(context))
      it.onSuccess(schemeResponse)
    }


    return true
  }
  override fun getExpectedPath() = "/getRegisterInfo"
}
