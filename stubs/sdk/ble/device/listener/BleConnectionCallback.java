// Stand-in for the QN scale SDK's connection listener, called by its connection receiver.
package sdk.ble.device.listener;

import com.qn.device.out.QNBleDevice;

public interface BleConnectionCallback {
    void onConnecting(QNBleDevice device);

    void onConnected(QNBleDevice device);

    void onServiceSearchComplete(QNBleDevice device);

    void onDisconnecting(QNBleDevice device);

    void onDisconnected(QNBleDevice device);

    void onConnectError(QNBleDevice device, int code);
}
