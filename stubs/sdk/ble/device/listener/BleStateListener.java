// Stand-in for the QN scale SDK's Bluetooth on/off listener.
package sdk.ble.device.listener;

import sdk.ble.device.constant.BlePowerState;

public interface BleStateListener {
    void onBleStateChange(BlePowerState state);
}
