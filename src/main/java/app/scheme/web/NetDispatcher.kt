/*
 * Handles /net by requesting the network-state permission and, once it is granted, reporting
 * whether Wi-Fi is connected through the request's callback. The report runs from the grant
 * callback, so it may come after dispatcher has returned.
 */
package app.scheme.web

import android.Manifest
import android.annotation.SuppressLint
import app.network.NetworkChecker
import app.permission.PermissionRequester
import app.scheme2.PathDispatcher
import app.scheme2.SchemeRequest
import app.scheme2.SchemeResponse
import com.tencent.mars.xlog.CCLogger

class NetDispatcher: PathDispatcher {
  @SuppressLint("MissingPermission")
  override fun dispatcher(schemeRequest: SchemeRequest): Boolean{
    PermissionRequester.requestPermissions(
      schemeRequest.context,
      arrayOf(Manifest.permission.ACCESS_NETWORK_STATE),
      {
        reportNetType(schemeRequest)
      },
      null
    )
    // 权限请求为异步，始终返回 true
    return true
  }

  override fun getExpectedPath() = "/net"

  companion object{
    /**
     * Encodes Wi-Fi as 1 and every other state, including mobile data or no network, as 0.
     */
    fun reportNetType(schemeRequest: SchemeRequest) {

      // Requires a context; the !! throws when it is null.
      val context = schemeRequest.context!!
      val netType = if (NetworkChecker.isWifiConnected(context)) 1 else 0

      schemeRequest.callback?.let {
        val schemeResponse = SchemeResponse()
        schemeResponse.put("netType", netType)
        CCLogger.d("NetPathDispatcher", "dispatcher()--->: scheme response is ${schemeResponse.data}")
        it.onSuccess(schemeResponse)
      }
    }

  }
}
