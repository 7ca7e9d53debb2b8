// Stand-in for the QN scale SDK's public data listener (obfuscated members): a scale event,
// b scale data, d real-time weight, e state, f battery, h stored data.
package ble.api.callback;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNScaleData;

import java.util.List;

import ble.api.ScaleRecord;

public interface ScaleDataCallback extends device.sdk.core.listener.ScaleDataCallback {
    void a(QNBleDevice device, int event);

    void b(QNBleDevice device, QNScaleData data);

    void d(QNBleDevice device, double weight);

    void e(QNBleDevice device, int state);

    void f(QNBleDevice device, int battery);

    void h(QNBleDevice device, List<ScaleRecord> records);

    @Override
    default void onScaleEventChange(QNBleDevice device, int event) {
        a(device, event);
    }

    @Override
    default void onGetScaleData(QNBleDevice device, QNScaleData data) {
        b(device, data);
    }

    @Override
    default void onGetRealTimeWeight(QNBleDevice device, double weight) {
        d(device, weight);
    }

    @Override
    default void onStateChange(QNBleDevice device, int state) {
        e(device, state);
    }

    @Override
    default void onGetBattery(QNBleDevice device, int battery) {
        f(device, battery);
    }

    @Override
    default void onGetStoredData(QNBleDevice device, List<ScaleRecord> records) {
        h(device, records);
    }
}
