/*
 * Handles /close by finishing the request's context when it is an Activity; any other or null
 * context is ignored, and true is returned either way.
 */
package app.scheme.web

import android.app.Activity
import app.scheme2.PathDispatcher
import app.scheme2.SchemeRequest

class CloseDispatcher: PathDispatcher {

  override fun dispatcher(schemeRequest: SchemeRequest): Boolean{
    val context = schemeRequest.context
    if (context is Activity) {
      context.finish()
    }
    return true
  }
  override fun getExpectedPath() = "/close"
}
