/*
 * Listens for status-bar notifications and rebroadcasts each one's package, ticker, title and text
 * locally under the action "Msg". It also forwards those from a fixed set of packages to the band
 * when their bit is set in a mask read from BtConstants. Forwarding stores the notification in the
 * static pending fields, registers callback as the fallback listener and starts connectDevice and
 * startScan. callback later reads those fields once the reported BleState is connected. The static
 * fields are shared by every instance, so a notification stored before callback runs replaces the
 * previous one.
 */
package com.calretix.inbodyanp;

import android.app.Notification;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ble.BleManager;
import app.ble.BtConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class IB_ANP_Notification extends NotificationListenerService {
    /**
     * Zero means nothing is waiting: callback returns early on zero and resets the field to zero
     * after each report it handles.
     */
    public static int pendingType;
    public static String pendingTitle;
    public static String pendingText;

    /**
     * Starts as -1, with all bits set, so every type counts as enabled until onNotificationPosted
     * reloads the mask from BtConstants.
     */
    public static int enabledMask = -1;

    public final BleManager bandManager = BleManager.getInstance();

    public static int setPendingType(int pendingType) {
        IB_ANP_Notification.pendingType = pendingType;
        return IB_ANP_Notification.pendingType;
    }

    public static int getPendingType() {
        return IB_ANP_Notification.pendingType;
    }

    public static String getPendingTitle() {
        return IB_ANP_Notification.pendingTitle;
    }

    public static String getPendingText() {
        return IB_ANP_Notification.pendingText;
    }


    /**
     * Fallback listener for the connection started in sendNotification. A missing or unreadable
     * BleState leaves state at 0, the value of STATE_DISCONNECTED, so the listener is cleared. Any
     * report that reaches the end resets pendingType to 0, including an intermediate state that is
     * neither connected nor disconnected. The stored notification is therefore sent at most once,
     * and the next report clears the listener.
     */
    public BleManager.MessageListener callback = new BleManager.MessageListener() {
        @Override
        public void onResult(JSONObject resultData) {
            Log.i("IB_ANP", "CallbackNotiManager was called : " + resultData);
            if (IB_ANP_Notification.getPendingType() == 0) {
                IB_ANP_Notification.this.bandManager.setFallbackListener(null);
                return;
            }

            int state = 0;
            try {
                state = resultData.getInt("BleState");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            switch (state) {
                case BluetoothProfile.STATE_CONNECTED:
                    // Sends the type, title and text that sendNotification stored before starting
                    // the connection.
                    IB_ANP_Notification.this.bandManager.sendTextMessage(IB_ANP_Notification.getPendingType(),
                            IB_ANP_Notification.getPendingTitle(),
                            IB_ANP_Notification.getPendingText());

                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    IB_ANP_Notification.this.bandManager.setFallbackListener(null);
                    break;
            }
            IB_ANP_Notification.setPendingType(0);
        }
    };

    // Each bit of the mask enables forwarding for one kind of notification.
    public final boolean isEnabled(int type) {
        int value = enabledMask;
        // Only the low 16 bits count. With the initial mask of -1 this gives 0xFFFF, so
        // isEnabled(128) is true. With a mask of 0x0080, 64 & 0x0080 is 0, so isEnabled(64) is
        // false.
        value &= 0xFFFF;
        return ((type & value) > 0);
    }

    public final void sendNotification(int type, String title, String text) {
        // Acts only when the band reports STATE_DISCONNECTED; in any other state the notification
        // is not forwarded. The pending fields are written before callback is registered, so
        // callback finds them when it runs.
        if (this.bandManager.getState() == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i("IB_ANP", "Send Notification");
            pendingType = type;
            pendingTitle = title;
            pendingText = text;

            BtConstants.prepare();
            this.bandManager.setFallbackListener(callback);
            this.bandManager.connectDevice("InBodyBand2", this);
            bandManager.startScan(false);
        }
    }


    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String pack = sbn.getPackageName();
        String textTicker = "";
        String textTitle = "";
        String textText = "";
        if (sbn.getNotification().tickerText != null) {
            textTicker = sbn.getNotification().tickerText.toString();
        }
        Bundle extras = sbn.getNotification().extras;
        try {
            if (extras != null) {
                // Read as a CharSequence: many apps post the title as styled text, not a String.
                CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
                // A missing title becomes null, which skips forwarding below; the null is still
                // put into the broadcast.
                textTitle = title != null ? title.toString() : null;
            }
        } catch (ClassCastException e) {
            // A title of another type ends handling: nothing is forwarded and nothing is
            // broadcast. The text check below does the same.
            return;
        }
        try {
            if (extras != null && extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                // Styled text is taken as its plain string.
                textText = extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            }
        } catch (ClassCastException e) {
            return;
        }

        Intent msgrcv = new Intent("Msg");
        msgrcv.putExtra("package", pack);
        msgrcv.putExtra("ticker", textTicker);
        msgrcv.putExtra("title", textTitle);
        msgrcv.putExtra("text", textText);

        // Only notifications with a non-empty title are forwarded, and the mask is reread for each
        // one. Exact package names are tested before substring matches, and the first match wins.
        // For example, a package containing both "inbody" and "mail" is sent only as 32768. A
        // package whose bit is cleared falls through to the later checks.
        if (textTitle != null && !textTitle.isEmpty()) {
            enabledMask = BtConstants.getNotificationMask(this, "");
            if ("com.kakao.talk".equals(pack) && isEnabled(128)) {
                sendNotification(128, textTitle, textText);
            } else if ("com.facebook.katana".equals(pack) && isEnabled(64)) {
                sendNotification(64, textTitle, textText);
            } else if ("com.facebook.orca".equals(pack) && isEnabled(64)) {
                sendNotification(64, textTitle, textText);
            } else if ("com.whatsapp".equals(pack) && isEnabled(32)) {
                sendNotification(32, textTitle, textText);
            } else if ("com.tencent.wechat".equals(pack) && isEnabled(16)) {
                sendNotification(16, textTitle, textText);
            } else if ("com.tencent.mm".equals(pack) && isEnabled(16)) {
                sendNotification(16, textTitle, textText);
            } else if ("com.nhn.android.band".equals(pack) && isEnabled(4)) {
                sendNotification(4, textTitle, textText);
            } else if ("com.twitter.android".equals(pack) && isEnabled(2)) {
                sendNotification(2, textTitle, textText);
            } else if (pack.contains("calendar") && isEnabled(1)) {
                sendNotification(1, textTitle, textText);
            } else if (pack.contains("inbody") && isEnabled(32768)) {
                sendNotification(32768, textTitle, textText);
            } else if (pack.contains("bodykey") && isEnabled(16384)) {
                sendNotification(16384, textTitle, textText);
            } else if (pack.contains("instagram") && isEnabled(2048)) {
                sendNotification(2048, textTitle, textText);
            } else if ((pack.contains("mail") ||
                    pack.contains("outlook")) && isEnabled(1024)) {
                sendNotification(1024, textTitle, textText);
            } else {
                Log.i("IB_ANP", "IncomingSNS : " + textTitle + " skipped");
            }
        }

        // Sent for every notification that got past extraction, whether or not it was forwarded.
        LocalBroadcastManager.getInstance(this).sendBroadcast(msgrcv);
    }

}
