/*
 * Callback pair for real-time heart-rate objects and for plain text messages.
 */
package app.callback;

import com.welsanex.lepuble.ble.obj.RTHeartRateInfo;

public interface HeartRateDataListener {
    void onRealTimeHeartRate(RTHeartRateInfo data);
    void onMessage(String msg);
}
