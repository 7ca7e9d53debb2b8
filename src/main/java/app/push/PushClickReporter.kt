/*
 * Reports a tapped notification to JPush. reportNotificationOpened parses the payload JSON, logs
 * the message ID, platform code, title, content and extras to both CCLogger and Logcat, and passes
 * the message ID with the platform code to JPushInterface. reportOpened only forwards to it.
 */
package app.push

import android.util.Log
import app.context.AppContext
import cn.jpush.android.api.JPushInterface
import com.tencent.mars.xlog.CCLogger
import org.json.JSONObject

object PushClickReporter {

    fun reportOpened(extras: String) {
        reportNotificationOpened(extras)
    }

    /**
     * 消息点击上报
     */
    fun reportNotificationOpened(extras: String) {
        // Throws JSONException when extras is not a JSON object.
        val rootJsonObject = JSONObject(extras)
        // The opt getters return "" or 0 for absent fields, so a missing rom_type is reported as 0
        // and named "jpush".
        val msgId = rootJsonObject.optString("msg_id")
        val whichPushSDK = rootJsonObject.optInt("rom_type")
        val title = rootJsonObject.optString("n_title")
        val content = rootJsonObject.optString("n_content")
        val nExtras = rootJsonObject.optString("n_extras")

        val logMessage = "{\"msgId\":${msgId},\"whichPushSDK\":${whichPushSDK},\"title\":${title},\"content\":${content},\"extras\":${nExtras},\"platform\":${platformName(whichPushSDK)}}"
        CCLogger.d("PushClickReportManager", logMessage)
        Log.d("PushClickReportManager", logMessage)

        // The platform code is narrowed to a byte for the JPush call.
        JPushInterface.reportNotificationOpened(
            AppContext.appContext,
            msgId,
            whichPushSDK.toByte()
        )
    }

    /**
     * 获取平台封名
     */
    fun platformName(whichPushSDK: Int): String {
        // Codes 0, 7 and any other unlisted value fall through to "jpush"; e.g. 5 gives "vivo".
        return when (whichPushSDK) {
            1 -> "xiaomi"
            2 -> "huawei"
            3 -> "meizu"
            8 -> "fcm"
            4 -> "oppo"
            6 -> "asus"
            5 -> "vivo"
            else -> "jpush"
        }
    }
}
