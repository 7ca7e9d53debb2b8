// Stand-in for the QN scale SDK's public discovery listener (obfuscated members): a kitchen
// device, b broadcast device, c scan stopped, d scan started, e device found, f scan failed.
package ble.api.callback;

import com.qn.device.out.QNBleBroadcastDevice;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNBleKitchenDevice;

import device.sdk.core.listener.BleDeviceDiscoveryListener;

public interface DeviceDiscoveryListener extends BleDeviceDiscoveryListener {
    void a(QNBleKitchenDevice device);

    void b(QNBleBroadcastDevice device);

    void c();

    void d();

    void e(QNBleDevice device);

    void f(int code);

    @Override
    default void onKitchenDeviceDiscover(QNBleKitchenDevice device) {
        a(device);
    }

    @Override
    default void onBroadcastDeviceDiscover(QNBleBroadcastDevice device) {
        b(device);
    }

    @Override
    default void onStopScan() {
        c();
    }

    @Override
    default void onStartScan() {
        d();
    }

    @Override
    default void onDeviceDiscover(QNBleDevice device) {
        e(device);
    }

    @Override
    default void onScanFail(int code) {
        f(code);
    }
}
