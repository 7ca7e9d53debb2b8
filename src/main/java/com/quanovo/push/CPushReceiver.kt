/*
 * Receives JPush callbacks and mostly just logs them. When a notification is opened,
 * onNotifyMessageOpened packs its extras and message id into one JSON string through
 * buildExtrasJson. It then starts CPushActivity with that string as an extra.
 */
package com.quanovo.push

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import app.util.GsonUtil
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import org.json.JSONObject

class CPushReceiver : JPushMessageReceiver() {

    private val TAG = "CPushReceiver"

    fun buildExtrasJson(message: NotificationMessage): String {
        // The extras go in as a JSONObject rather than as raw text, so they end up as a nested
        // object in the output instead of as a quoted string.
        val extrasMap = mutableMapOf<String, Any> (
            "n_extras" to JSONObject(message.notificationExtras),
            "msg_id" to message.msgId
        )
        // JSON such as {"n_extras":{...},"msg_id":"..."}, as the vendor channels' intent data
        // carries it; CPushActivity receives this string under JMessageExtra.
        return JSONObject(extrasMap).toString()
    }

    override fun onInAppMessageArrived(context: Context?, message: NotificationMessage?) {
        super.onInAppMessageArrived(context, message)
        Log.e(TAG, "onInAppMessageArrived: message is ${GsonUtil.toJson(message)}")
    }

    override fun onMessage(context: Context?, message: CustomMessage?) {
        super.onMessage(context, message)
        Log.e(TAG, "onMessage: message is ${GsonUtil.toJson(message)}")
    }

    override fun onNotifyMessageOpened(context: Context?, message: NotificationMessage?) {
        super.onNotifyMessageOpened(context, message)
        Log.e(TAG, "onNotifyMessageOpened: message is ${GsonUtil.toJson(message)}")
        // A null message starts nothing, so a tap without message data is only logged.
        message?.let {
            val intent = Intent(context, CPushActivity::class.java)
            val bundle = Bundle()
            bundle.putString("JMessageExtra", buildExtrasJson(it))
            intent.putExtras(bundle)
            // NEW_TASK is required because the start comes from a receiver context, not an
            // activity. CLEAR_TOP brings an existing CPushActivity in the task to the top by
            // closing any activities above it.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            context!!.startActivity(intent)
        }
    }

    override fun onRegister(context: Context?, regid: String?) {
        super.onRegister(context, regid)
        Log.e(TAG, "onRegister: regId is $regid .......")
    }

}
