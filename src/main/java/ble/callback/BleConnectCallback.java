/*
 * Connection lifecycle listener: start, profile with result code and address, error message,
 * finish.
 */
package ble.callback;

import com.inuker.bluetooth.library.model.BleGattProfile;

public interface BleConnectCallback {
    void onStart();

    void onProfile(int code, BleGattProfile data, String address);

    void onError(String errorMsg);

    void onFinish();
}
