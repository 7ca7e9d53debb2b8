// Stand-in for JPush's Android SDK entry point (the SDK is not served). It is the push service's
// client without a server: init gives this install a registration id, generated once and kept in the
// app's private prefs, and tells the app's JPushMessageReceiver of it; an opened-notification
// report is written to the log.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

import cn.jpush.android.service.JPushMessageReceiver;

public class JPushInterface {
    private static final String TAG = "JIGUANG";
    private static boolean debug;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("registration_id", "");
        // Unlike the SDK, which gets the registration id from its server and reports it later,
        // this stub makes it at once and offline from the first 19 hex digits of a random UUID
        // with its dashes removed.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            prefs.edit().putString("registration_id", id).apply();
        }
        if (debug) Log.d(TAG, "init: registration id " + id);
        String pkg = context.getPackageName();
        context.sendBroadcast(new Intent(JPushMessageReceiver.ACTION).addCategory(pkg).setPackage(pkg)
                .putExtra(JPushMessageReceiver.EXTRA_EVENT, JPushMessageReceiver.EVENT_REGISTER)
                .putExtra(JPushMessageReceiver.EXTRA_REGISTRATION_ID, id));
    }

    /** The id init gave this install; "" before the first init. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registration_id", "");
    }

    public static void reportNotificationOpened(Context context, String msgId, byte whichPushSDK) {
        Log.i(TAG, "reportNotificationOpened: msgId=" + msgId + " whichPushSDK=" + whichPushSDK);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("cn.jpush.android", Context.MODE_PRIVATE);
    }
}
