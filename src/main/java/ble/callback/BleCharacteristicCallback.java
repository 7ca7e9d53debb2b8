/*
 * Notification listener for the start, each received byte chunk, and integer error codes.
 */
package ble.callback;

public interface BleCharacteristicCallback {

    void onNotifyStart();

    void onNotifyData(byte[] data);

    void onNotifyError(int code);
}
