// Stand-in for the QN scale SDK's public connection listener (obfuscated members): a
// disconnected, b disconnecting, c connected, d connecting, e services found, f connect error.
package ble.api.callback;

import com.qn.device.out.QNBleDevice;

public interface BleConnectionCallback extends device.sdk.core.listener.BleConnectionCallback {
    void a(QNBleDevice device);

    void b(QNBleDevice device);

    void c(QNBleDevice device);

    void d(QNBleDevice device);

    void e(QNBleDevice device);

    void f(QNBleDevice device, int code);

    @Override
    default void onDisconnected(QNBleDevice device) {
        a(device);
    }

    @Override
    default void onDisconnecting(QNBleDevice device) {
        b(device);
    }

    @Override
    default void onConnected(QNBleDevice device) {
        c(device);
    }

    @Override
    default void onConnecting(QNBleDevice device) {
        d(device);
    }

    @Override
    default void onServiceSearchComplete(QNBleDevice device) {
        e(device);
    }

    @Override
    default void onConnectError(QNBleDevice device, int code) {
        f(device, code);
    }
}
