// Stand-in for the QN scale SDK's data listener, called by its data and scale-event receivers.
package scale.sdk.core.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNScaleData;

import java.util.List;

import ble.api.ScaleRecord;

public interface ScaleDataCallback {
    void onGetScaleData(QNBleDevice device, QNScaleData data);

    void onGetStoredData(QNBleDevice device, List<ScaleRecord> records);

    void onStateChange(QNBleDevice device, int state);

    void onGetBattery(QNBleDevice device, int battery);

    void onGetRealTimeWeight(QNBleDevice device, double weight);

    void onScaleEventChange(QNBleDevice device, int event);
}
