/*
 * Handles /privacy_policy by building web launch params for the privacy policy page. These are
 * sent again through the scheme manager as a web/open request that reuses the caller's context.
 */
package app.scheme.web

import android.net.Uri
import app.h5.H5Url
import app.scheme2.PathDispatcher
import app.scheme2.SchemeManager
import app.scheme2.SchemeRequest
import app.util.appinfo.WebLaunchParams

/**
 * 隐私政策
 */
class PrivacyPolicyDispatcher: PathDispatcher {

  override fun dispatcher(schemeRequest: SchemeRequest): Boolean{
    val params = WebLaunchParams.buildLaunchParams(H5Url.instance.getPrivacyPolicyUrl(), "隐私政策",true)
    // Uri.encode escapes the JSON so its braces and quotes survive as one query parameter value.
    val url = "mnyl://web/open?params=${Uri.encode(params.toString())}"
    SchemeManager.instance.process(SchemeRequest.build {
      this.uri = Uri.parse(url)
      this.context = schemeRequest.context
    })
    return true
  }
  override fun getExpectedPath() = "/privacy_policy"
}
