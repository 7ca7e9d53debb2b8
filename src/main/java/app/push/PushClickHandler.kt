/*
 * Handles notification taps. handleNotificationIntent takes the payload from the intent's data URI
 * or, failing that, the "JMessageExtra" extra, reports the open through PushClickReporter, then
 * hands the payload to dispatchClick. dispatchClick routes to the "redirectUrl" in "n_extras"
 * through SchemeManager, or opens the BLE app's main Activity when there is none.
 */
package app.push

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import app.scheme2.SchemeManager
import com.tencent.mars.xlog.CCLogger
import org.json.JSONObject

object PushClickHandler {

    /**
     * 跳转到 BLE 应用的主界面
     */
    fun openBleApp(context: Context) {
        // Explicit component, so the launch targets exactly this package and class.
        val packageName = "com.quanovo.ble"
        val className = "com.quanovo.ysjk.MainActivity"

        val componentName = ComponentName(packageName, className)
        val intent = Intent().apply { component = componentName }
        context.startActivity(intent)
    }

    /**
     * 点击消息后处理拦截逻辑
     */
    fun dispatchClick(context: Context, extras: String) {
        // parseRedirectUrl throws JSONException on non-JSON extras, and that propagates out of
        // here.
        val redirectUrl = parseRedirectUrl(extras)
        if (redirectUrl == null) {
            CCLogger.d("PushClickManager", "onClickDispatcher()-----> directUrl is null!")
            openBleApp(context)
        } else {
            SchemeManager.instance.processUrl(redirectUrl)
        }
    }

    fun handleNotificationIntent(context: Context, intent: Intent) {
        CCLogger.d("PushClickReportManager", "通知栏点击......")
        val data = intent.data?.toString()
        val extras = intent.extras
        CCLogger.d("PushClickManager", "data is $data")

        // A non-empty data URI wins; otherwise the extra string is used and may be null.
        val targetData = if (!data.isNullOrEmpty()) {
            data
        } else {
            val messageExtra = extras?.getString("JMessageExtra")
            CCLogger.d("PushClickManager", "JMessageExtra is $messageExtra")
            messageExtra
        }

        // With no payload nothing is reported or dispatched; the report is sent before navigation.
        targetData?.let {
            PushClickReporter.reportOpened(it)
            dispatchClick(context, it)
        }
    }

    /**
     * 从推送附加数据中解析跳转地址
     */
    fun parseRedirectUrl(extras: String): String? {
        val rootJsonObject = JSONObject(extras)
        val nExtras = rootJsonObject.optJSONObject("n_extras")
        // E.g. {"n_extras":{"redirectUrl":"x"}} gives "x"; without an n_extras object or that key
        // the result is null.
        return if (nExtras != null && nExtras.has("redirectUrl")) {
            nExtras.getString("redirectUrl")
        } else {
            null
        }
    }

}
