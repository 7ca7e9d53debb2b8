/*
 * Handles /main by opening MainActivity with a tabIndex extra, which defaults to 0. When
 * MainActivity is already the tracked current activity, that activity starts it. Otherwise the
 * request's context does, and startMainActivity falls back to the tracked activity when that
 * context is not an Activity.
 */
package app.scheme.tab

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.privacy.ActivityTracker
import app.scheme2.PathDispatcher
import app.scheme2.SchemeParamsParser
import app.scheme2.SchemeRequest
import com.quanovo.ysjk.MainActivity

/**
 * mnyl://main?params={"tabIndex":"200"}
 */
class MainTabDispatcher: PathDispatcher {

  override fun dispatcher(schemeRequest: SchemeRequest): Boolean{
    val parser = SchemeParamsParser()  // 创建解析器实例
    val json = parser.parseParams(schemeRequest)
    val tabIndex = if (json.has("tabIndex")) {
      // getInt also accepts numeric strings, so {"tabIndex":"200"} gives 200, while a non-numeric
      // value throws.
      json.getInt("tabIndex")
    } else {
      0
    }
    if (isMainActivityShowing()) {
      // singleTask: the showing MainActivity gets the tab through onNewIntent
      ActivityTracker.getCurrentActivity()?.let { startMainActivity(it, tabIndex) }
      return true
    }
    // Reached only when MainActivity is not in front; a null context throws here.
    val context = schemeRequest.context!!
    startMainActivity(context, tabIndex)
    return true
  }

  private fun isMainActivityShowing(): Boolean {
    return ActivityTracker.getCurrentActivity() is MainActivity
  }

  private fun startMainActivity(context: Context, tabIndex: Int) {
    // 获取 Activity 实例
    val activity = if (context is Activity) {
      context  // 直接使用传入的 Activity
    } else {
        ActivityTracker.getCurrentActivity()
    }

    // 执行跳转操作
    val intent = if (context !is Activity) {
      Intent(activity, MainActivity::class.java)
    } else {
      Intent(context, MainActivity::class.java)
    }
    intent.putExtra("tabIndex", tabIndex)
    // Nothing starts when the context is not an Activity and the tracker has no current activity.
    activity?.startActivity(intent)
  }
  override fun getExpectedPath() = "/main"
}
