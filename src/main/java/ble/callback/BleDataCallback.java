/*
 * Receives device data as strings, changes in status code, and history records.
 */
package ble.callback;

import ble.model.HistoryData;

public interface BleDataCallback {
    void onValueReceived(String value);

    void onStatusChanged(int code);

    void onHistoryReceived(HistoryData data);
}
