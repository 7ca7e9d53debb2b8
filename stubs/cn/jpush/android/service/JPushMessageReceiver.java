// Stand-in for JPush's JPushMessageReceiver (the SDK is not served): the app's receiver of push
// events. The SDK (and the start console) sends it an intent with action ACTION, category the app's
// package, and EXTRA_EVENT naming the event; the other extras carry the message's fields.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_EVENT = "event";
    public static final String EVENT_REGISTER = "register";
    public static final String EVENT_MESSAGE = "message";
    public static final String EVENT_NOTIFICATION_OPENED = "notification_opened";
    public static final String EVENT_IN_APP_MESSAGE_ARRIVED = "in_app_message_arrived";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_MSG_ID = "msg_id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_EXTRAS = "extras";

    @Override
    public void onReceive(Context context, Intent intent) {
        // In this stub only these four events reach a callback, and any other event value is
        // ignored. JPush's own receiver has many more callbacks, such as onNotifyMessageArrived
        // and onConnected, and none of them is ever called here.
        String event = intent.getStringExtra(EXTRA_EVENT);
        if (EVENT_REGISTER.equals(event)) {
            onRegister(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
        } else if (EVENT_MESSAGE.equals(event)) {
            CustomMessage message = new CustomMessage();
            message.messageId = intent.getStringExtra(EXTRA_MSG_ID);
            message.title = intent.getStringExtra(EXTRA_TITLE);
            message.message = intent.getStringExtra(EXTRA_CONTENT);
            message.extra = intent.getStringExtra(EXTRA_EXTRAS);
            onMessage(context, message);
        } else if (EVENT_NOTIFICATION_OPENED.equals(event)) {
            onNotifyMessageOpened(context, notification(intent));
        } else if (EVENT_IN_APP_MESSAGE_ARRIVED.equals(event)) {
            onInAppMessageArrived(context, notification(intent));
        }
    }

    private static NotificationMessage notification(Intent intent) {
        // In this stub only these four fields are filled in. JPush's NotificationMessage carries
        // more fields, and those stay at their defaults here.
        NotificationMessage message = new NotificationMessage();
        message.msgId = intent.getStringExtra(EXTRA_MSG_ID);
        message.notificationTitle = intent.getStringExtra(EXTRA_TITLE);
        message.notificationContent = intent.getStringExtra(EXTRA_CONTENT);
        message.notificationExtras = intent.getStringExtra(EXTRA_EXTRAS);
        return message;
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onMessage(Context context, CustomMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onInAppMessageArrived(Context context, NotificationMessage message) {
    }
}
