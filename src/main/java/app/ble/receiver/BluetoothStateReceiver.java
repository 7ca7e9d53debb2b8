/*
 * Forwards the system Bluetooth adapter's on and off states to a BleStateListener as BlePowerState
 * values.
 */
package app.ble.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import sdk.ble.device.constant.BlePowerState;
import sdk.ble.device.listener.BleStateListener;

/**
 * 描述：蓝牙开关的广播接收者, 监听系统蓝牙开关状态的广播, 对应回调开关状态
 */
public class BluetoothStateReceiver extends BroadcastReceiver {
    /**
     * Optional; while null, broadcasts are still received but nothing is reported.
     */
    public BleStateListener mBluetoothStateListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        switch (bluetoothState) {
            case BluetoothAdapter.STATE_OFF:
                if (mBluetoothStateListener != null) {
                    mBluetoothStateListener.onBleStateChange(BlePowerState.PoweredOff);
                }
                break;
            case BluetoothAdapter.STATE_ON:
                if (mBluetoothStateListener != null) {
                    mBluetoothStateListener.onBleStateChange(BlePowerState.PoweredOn);
                }
                break;
            // Transitional states such as turning on or off land here and are dropped, as does a
            // missing state extra, which reads as -1.
            default:
                break;
        }
    }
}
