// Stand-in for the QN scale SDK's public API class under its shipped name: the SDK's own
// implementation is device.sdk.core.api.BleApi (same methods, log tag "QNBleApi"), whose
// constructor is private, so this facade hands every call to it.
package ble.api;

import android.content.Context;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNUser;

import java.util.Date;

import ble.api.callback.BleConnectionCallback;
import ble.api.callback.DeviceDiscoveryListener;
import ble.api.callback.ExternalLogListener;
import ble.api.callback.ResultCallback;
import ble.api.callback.ScaleDataCallback;
import device.sdk.core.api.BleApi;

public class QNBleApi {
    private final BleApi api;

    private QNBleApi(BleApi api) {
        this.api = api;
    }

    public static QNBleApi getInstance(Context context) {
        return new QNBleApi(BleApi.getInstance(context));
    }

    public void initSdk(String appId, String firstDataFile, ResultCallback callback) {
        api.initSdk(appId, firstDataFile, callback);
    }

    public void setBleConnectionChangeListener(BleConnectionCallback listener) {
        api.setBleConnectionChangeListener(listener);
    }

    public void setDataListener(ScaleDataCallback listener) {
        api.setDataListener(listener);
    }

    public void setExternalLogListener(ExternalLogListener listener) {
        api.setExternalLogListener(listener);
    }

    public void setBleDeviceDiscoveryListener(DeviceDiscoveryListener listener) {
        api.setBleDeviceDiscoveryListener(listener);
    }

    public void startBleDeviceDiscovery(ResultCallback callback) {
        api.startBleDeviceDiscovery(callback);
    }

    public void stopBleDeviceDiscovery(ResultCallback callback) {
        api.stopBleDeviceDiscovery(callback);
    }

    public QNUser buildUserSimple(String userId, int height, String gender, Date birthday, ResultCallback callback) {
        return api.buildUserSimple(userId, height, gender, birthday, callback);
    }

    public void connectDevice(QNBleDevice device, QNUser user, ResultCallback callback) {
        api.connectDevice(device, user, callback);
    }

    public void disconnectDevice(QNBleDevice device, ResultCallback callback) {
        api.disconnectDevice(device, callback);
    }
}
