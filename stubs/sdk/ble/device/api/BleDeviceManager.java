// Stand-in for the QN scale SDK's device factory.
package sdk.ble.device.api;

import com.qn.device.out.QNBleDevice;

public class BleDeviceManager {
    private static final BleDeviceManager INSTANCE = new BleDeviceManager();

    public static BleDeviceManager getInstance() {
        return INSTANCE;
    }

    public QNBleDevice createDevice() {
        return new QNBleDevice();
    }
}
