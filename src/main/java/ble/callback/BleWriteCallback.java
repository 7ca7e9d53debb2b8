/*
 * Reports a write's integer status code and, separately, its completion.
 */
package ble.callback;

public interface BleWriteCallback {
    void onWriteStatus(int code);

    void onWriteComplete();
}
