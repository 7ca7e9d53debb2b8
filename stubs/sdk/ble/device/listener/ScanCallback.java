// Stand-in for the QN scale SDK's scan listener, called by its scan receiver.
package sdk.ble.device.listener;

import com.qn.device.out.QNBleBroadcastDevice;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNBleKitchenDevice;

public interface ScanCallback {
    void onStartScan();

    void onStopScan();

    void onScanFail(int code);

    void onDeviceDiscover(QNBleDevice device);

    void onKitchenDeviceDiscover(QNBleKitchenDevice device);

    void onBroadcastDeviceDiscover(QNBleBroadcastDevice device);
}
