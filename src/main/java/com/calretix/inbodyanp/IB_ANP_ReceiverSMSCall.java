/*
 * Forwards incoming calls and SMS to the band. onReceive reads the notification mask and registers
 * a process-wide PhoneStateListener when bit 8192 is set. For an SMS_RECEIVED broadcast with bit
 * 4096 set, it joins the message parts and looks up the sender's contact name. Both paths end in
 * sendNotification, which stores the event in the static pending fields and starts the connection.
 * callback then calls sendCallerId for type 8192, or sendCallNotification with the body for 4096.
 */
package com.calretix.inbodyanp;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.ble.BleManager;
import app.ble.BtConstants;

import org.json.JSONException;
import org.json.JSONObject;

/////////////////////////////////////////////////////////////////
// Receiver for phone events (incoming call, incoming SMS).
// Incoming call / message: the band gets a notification of the event over BLE.
// When an event arrives, a callback is registered, the device is connected, the notification
// is sent once BleState reports the connection, and the callback is cleared again.
/////////////////////////////////////////////////////////////////
public class IB_ANP_ReceiverSMSCall extends BroadcastReceiver {
    /**
     * Last state seen by the listener. It starts as IDLE, so a first IDLE report is ignored.
     */
    public static int currentCallState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * True from RINGING until the next IDLE or OFFHOOK report. While it is true, onReceive returns
     * before the SMS check.
     */
    public static boolean inCall = false;
    /**
     * 8192 for a call, 4096 for an SMS, and 0 when nothing is waiting.
     */
    public static int pendingType;
    public static String pendingAddress;
    public static String pendingName;
    public static String pendingBody;
    /** The call listener, registered once per process and kept, like the fields above. */
    public static PhoneStateListener phoneStateListener;

    public final BleManager bandManager = BleManager.getInstance();

    /**
     * A missing BleState leaves state at 0, which equals STATE_DISCONNECTED, so the listener is
     * cleared. Any report reaching the end zeroes pendingType, so each stored event is sent at
     * most once.
     */
    public BleManager.MessageListener callback = new BleManager.MessageListener() {
        @Override
        public void onResult(JSONObject resultData) {
            Log.d("IB_ANP", "CallbackNoti was called : " + resultData);
            if (IB_ANP_ReceiverSMSCall.getPendingType() == 0) {
                IB_ANP_ReceiverSMSCall.this.bandManager.setFallbackListener(null);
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
                    BtConstants.prepare();
                    // Type 8192 sends number and name as a caller ID, and 4096 also sends the SMS
                    // body. Any other type sends nothing.
                    if (IB_ANP_ReceiverSMSCall.getPendingType() == 8192) {
                        IB_ANP_ReceiverSMSCall.this.bandManager.sendCallerId(IB_ANP_ReceiverSMSCall.getPendingAddress(), IB_ANP_ReceiverSMSCall.getPendingName());
                    } else if (IB_ANP_ReceiverSMSCall.getPendingType() == 4096) {
                        IB_ANP_ReceiverSMSCall.this.bandManager.sendCallNotification(IB_ANP_ReceiverSMSCall.getPendingAddress(), IB_ANP_ReceiverSMSCall.getPendingName(), IB_ANP_ReceiverSMSCall.getPendingBody());
                    }

                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    IB_ANP_ReceiverSMSCall.this.bandManager.setFallbackListener(null);
                    break;
            }
            IB_ANP_ReceiverSMSCall.setPendingType(0);
        }
    };

    public static int getCurrentCallState() {
        return currentCallState;
    }

    public static int setCurrentCallState(int currentCallState) {
        IB_ANP_ReceiverSMSCall.currentCallState = currentCallState;
        return IB_ANP_ReceiverSMSCall.currentCallState;
    }

    public static boolean setInCall(boolean inCall) {
        IB_ANP_ReceiverSMSCall.inCall = inCall;
        return IB_ANP_ReceiverSMSCall.inCall;
    }

    public static int getPendingType() {
        return IB_ANP_ReceiverSMSCall.pendingType;
    }

    public static int setPendingType(int pendingType) {
        IB_ANP_ReceiverSMSCall.pendingType = pendingType;
        return IB_ANP_ReceiverSMSCall.pendingType;
    }

    public static String getPendingAddress() {
        return IB_ANP_ReceiverSMSCall.pendingAddress;
    }

    public static String getPendingName() {
        return IB_ANP_ReceiverSMSCall.pendingName;
    }

    public static String getPendingBody() {
        return IB_ANP_ReceiverSMSCall.pendingBody;
    }

    public final void sendNotification(int type, String address, String name, String body, Context context) {
        // Nothing is stored or sent unless the band reports STATE_DISCONNECTED, so an event
        // arriving while it is in another state is not forwarded. The fields are set before
        // callback is registered.
        if (this.bandManager.getState() == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i("IB_ANP", "Send Notification");
            IB_ANP_ReceiverSMSCall.pendingType = type;
            IB_ANP_ReceiverSMSCall.pendingAddress = address;
            IB_ANP_ReceiverSMSCall.pendingName = name;
            IB_ANP_ReceiverSMSCall.pendingBody = body;

            BtConstants.prepare();
            this.bandManager.setFallbackListener(this.callback);
            this.bandManager.connectDevice("InBodyBand2", context);
            bandManager.startScan(false);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Read on every broadcast. Once the listener below is registered, it stays registered even
        // if bit 8192 is cleared later.
        int enabledMask = BtConstants.getNotificationMask(context, "");
        // The call listener is registered only while bit 8192 is set, on the first broadcast this
        // receiver gets; later broadcasts find it registered.
        if ((enabledMask & 8192 & 0xFFFF) > 0 && phoneStateListener == null) {
            // The anonymous listener holds this receiver instance and the first broadcast's
            // context, and uses both for every later call.
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    // Repeated reports of the current state are ignored, so one ringing call is
                    // sent only once.
                    if (IB_ANP_ReceiverSMSCall.getCurrentCallState() == state) {
                        return;
                    }

                    switch (state) {
                        case TelephonyManager.CALL_STATE_IDLE:
                            IB_ANP_ReceiverSMSCall.setInCall(false);
                            IB_ANP_ReceiverSMSCall.setCurrentCallState(state);
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            IB_ANP_ReceiverSMSCall.setInCall(false);
                            IB_ANP_ReceiverSMSCall.setCurrentCallState(state);
                            break;
                        case TelephonyManager.CALL_STATE_RINGING:
                            IB_ANP_ReceiverSMSCall.setInCall(true);
                            // The name is null when no contact matches. It is the number itself
                            // when the query gives no cursor or is refused.
                            String name = queryContactName(context, incomingNumber);
                            Log.i("IB_ANP", "IncomingCall : " + incomingNumber + "," + name);
                            // The body is empty for a call; callback uses only the address and
                            // name for type 8192.
                            sendNotification(8192, incomingNumber, name, "", context);

                            IB_ANP_ReceiverSMSCall.setCurrentCallState(state);
                            break;
                        default:
                            IB_ANP_ReceiverSMSCall.setCurrentCallState(state);
                            break;
                    }
                }
            };

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        if (IB_ANP_ReceiverSMSCall.inCall) {
            return;
        }

        if ((enabledMask & 4096 & 0xFFFF) > 0) {
            if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // Each PDU is one part of a possibly multipart SMS. The parts are decoded in
                    // order and their bodies joined, so parts "Hel" and "lo" give "Hello". The
                    // sender is taken from the first part.
                    Object[] pdusObj = (Object[]) bundle.get("pdus");
                    if (pdusObj != null) {
                        SmsMessage[] messages = new SmsMessage[pdusObj.length];
                        StringBuilder body = new StringBuilder();
                        for (int i = 0; i < pdusObj.length; i++) {
                            messages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                            body.append(messages[i].getMessageBody());
                        }
                        if (messages.length > -1) {
                            String phoneNumber = messages[0].getOriginatingAddress();
                            String message = body.toString();
                            String name = queryContactName(context, phoneNumber);
                            Log.i("IB_ANP", "IncomingSMS : " + phoneNumber + "," + message + "," + name);
                            sendNotification(4096, phoneNumber, name, message, context);
                        }
                    }
                }
            }

        }
    }

    public final String queryContactName(Context context, String phoneNumber) {
        ContentResolver cr = context.getContentResolver();
        // Uri.encode escapes the number so characters such as + or spaces stay inside the one path
        // segment.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        // A SecurityException, as when contacts permission is missing, returns the number itself,
        // and so does a null cursor. A cursor with no rows returns null.
        try {
            Cursor cursor = cr.query(uri, new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor == null) {
                return phoneNumber;
            } else {
                String contactName = null;
                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                }

                // The cursor is closed before returning the name.
                if (!cursor.isClosed()) {
                    cursor.close();
                }

                return contactName;
            }
        } catch (SecurityException e) {
            return phoneNumber;
        }
    }
}
