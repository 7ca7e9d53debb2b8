/*
 * Handles /openDialog by showing a DataSubmitDialog on an Activity. The Activity is the request's
 * context if that is one, else the tracker's current activity. Returns false only when neither
 * gives an Activity.
 */
package app.flutter.audio

import android.app.Activity
import android.util.Log
import app.privacy.ActivityTracker
import app.scheme2.PathDispatcher
import app.scheme2.SchemeRequest

class OpenDialogDispatcher: PathDispatcher {

  override fun dispatcher(schemeRequest: SchemeRequest): Boolean{
    Log.i("OpenDialogDispatcher", "dispatcher")
    // 优先使用请求携带的 context
    val activity = schemeRequest.context as? Activity
      ?: ActivityTracker.getCurrentActivity() // 从 Tracker 获取
    return if (activity != null) {
      DataSubmitDialog(activity).show()
      true
    } else {
      false
    }

  }
  override fun getExpectedPath() = "/openDialog"
}
