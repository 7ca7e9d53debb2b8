/*
 * Turns scale broadcasts into callback events for a set of bound devices and one current user.
 * Devices are registered by MAC through the constructor or addDevice, and the user through the
 * constructor or setUser. onReceive then reads the action and looks up the sending device by its
 * address extra. It forwards real-time measurements, stored records, connection states, battery
 * level and live weight to the ScaleDataCallback. Broadcasts from addresses not in the map are
 * dropped or only logged, and nothing is forwarded while the map is empty or the user is null.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import ble.api.ScaleRecord;

import scale.sdk.core.listener.ScaleDataCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 数据事件接收器
 * 从广播中取出数据，封装后回调
 */
public class DataEventReceiver extends BroadcastReceiver {

    /**
     * Keyed by the value of getMac, so a second device with the same MAC replaces the first;
     * HashMap accepts a null key, so a lookup with a missing address extra just returns null.
     */
    public Map<String, QNBleDevice> devices = new HashMap<>();//已绑定的设备，以地址为键
    public QNUser user; //当前绑定的用户
    /**
     * May be null; every forwarding branch checks it before calling, while the log lines are still
     * written.
     */
    public ScaleDataCallback callback; //数据回调接口

    /**
     * A null device leaves the map empty, and onReceive then ignores every broadcast until
     * addDevice supplies one.
     */
    public DataEventReceiver(@NonNull QNBleDevice device, @NonNull QNUser user, ScaleDataCallback dataCallback) {
        if (device != null) {
            this.devices.put(device.getMac(), device);
        }
        this.user = user;
        this.callback = dataCallback;
    }

    /**
     * Adds or replaces a device by MAC; nothing here removes devices, so the receiver keeps
     * accepting data from every device added so far.
     */
    public void addDevice(QNBleDevice device) {
        if (device != null) {
            this.devices.put(device.getMac(), device);
        }
    }

    /**
     * The new user is read on the next broadcast and attached to each later real-time measurement,
     * while null makes onReceive drop everything.
     */
    public void setUser(QNUser user) {
        this.user = user;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // These guards run before the action switch, so even connection-state, battery and weight
        // broadcasts are dropped while no device or no user is set.
        if (devices.isEmpty()) {
            QNLogUtils.logAndWrite("DataEventReceiver", "当前绑定的设备为null");
            return;
        }
        if (user == null) {
            QNLogUtils.logAndWrite("DataEventReceiver", "当前绑定的用户为null");
            return;
        }
        switch (intent.getAction()) {
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA": //实时数据通知
            {
                ScaleMeasuredBean measuredBean = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
                String deviceAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // A missing parcel and a parcel without data are treated the same, and the
                // broadcast is silently dropped.
                BleScaleData scaleData = measuredBean == null ? null : measuredBean.getData();
                if (scaleData == null || deviceAddress == null) {
                    return;
                }
                // Data from a scale that was never added is rejected here, so only bound devices
                // produce measurements.
                if (devices.get(deviceAddress) == null) {
                    QNLogUtils.logAndWrite("DataEventReceiver", "获取数据的当前设备和传递绑定的设备不同:" + deviceAddress + ";mCurDevice:" + String.valueOf(devices.get(deviceAddress)));
                    return;
                }
                QNScaleData data = new QNScaleData();
                // The measurement is combined with the current user field, so the values depend on
                // whichever user was set when the broadcast arrived.
                data.initData(devices.get(deviceAddress), scaleData, user);
                if (callback != null) {
                    callback.onGetScaleData(devices.get(deviceAddress), data);
                }
                QNLogUtils.log("DataEventReceiver", "获取到实时数据");
            }
            break;
            case "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA": //存储数据通知
            {
                List<ScaleMeasuredBean> dataList = intent.getParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS");
                String deviceAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // Unlike the real-time branch, the device check comes before the list check, and a
                // null address is not tested separately; it simply fails the lookup.
                if (devices.get(deviceAddress) == null) {
                    QNLogUtils.logAndWrite("DataEventReceiver", "获取存储数据的当前设备和传递绑定的设备不同:" + deviceAddress + ";mCurDevice:" + String.valueOf(devices.get(deviceAddress)));
                    return;
                }
                if (dataList == null || dataList.isEmpty()) {
                    return;
                }
                // The incoming list is copied before the loop, and the records handed to the
                // callback are collected in a new list of the same kind.
                CopyOnWriteArrayList<ScaleMeasuredBean> measuredBeans = new CopyOnWriteArrayList<>();
                measuredBeans.addAll(dataList);
                CopyOnWriteArrayList<ScaleRecord> records = new CopyOnWriteArrayList<>();
                for (ScaleMeasuredBean data : measuredBeans) {
                    // Null entries and entries without data are skipped, so the callback may
                    // receive fewer records than the broadcast held, or an empty list.
                    if (data == null || data.getData() == null) {
                        continue;
                    }
                    ScaleRecord record = new ScaleRecord();
                    // Only protocol type 1 records carry a user, and for these a user index of 0
                    // or less, or 255, means no user and the record is left without one; for
                    // example, index 3 gives a QNUser built from the BleUser, with hasUser set to
                    // true.
                    if (data.getScaleProtocolType() == 1) {
                        BleUser bleUser = data.getUser();
                        QNUser qnUser = bleUser.getUserIndex() <= 0 || bleUser.getUserIndex() == 255 ? null : new QNUser().fromBleUser(bleUser);
                        if (qnUser != null) {
                            record.setUser(qnUser);
                            record.setHasUser(true);
                        }
                    }
                    record.initData(data.getData(), devices.get(deviceAddress));
                    records.add(record);
                }
                if (callback != null) {
                    callback.onGetStoredData(devices.get(deviceAddress), records);
                }
                QNLogUtils.log("DataEventReceiver", "获取到存储数据");
            }
            break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE": //连接状态更改
            {
                // A missing state extra reads as 0, which matches no case and so does nothing.
                int connectionState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                String deviceAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // Codes 5 to 9 are passed through unchanged, 20 becomes 10, 22 and 34 become 11,
                // and 21 and 35 become 12; any other code is ignored without a log.
                switch (connectionState) {
                    case 9: //测量完成
                        if (callback != null && devices.get(deviceAddress) != null) {
                            callback.onStateChange(devices.get(deviceAddress), 9);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤测量完成");
                        break;
                    case 8://在测心率
                        if (callback != null && devices.get(deviceAddress) != null) {
                            callback.onStateChange(devices.get(deviceAddress), 8);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤正在测试心率");
                        break;
                    case 7://生物阻抗中
                        if (callback != null && devices.get(deviceAddress) != null) {
                            callback.onStateChange(devices.get(deviceAddress), 7);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤正在测试生物阻抗");
                        break;
                    case 6://实时体重测试中
                        if (callback != null && devices.get(deviceAddress) != null) {
                            callback.onStateChange(devices.get(deviceAddress), 6);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤正在测试实时体重");
                        break;
                    case 20:
                        if (callback != null && devices.get(deviceAddress) != null) {
                            callback.onStateChange(devices.get(deviceAddress), 10);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤正在设置WIFI");
                        break;
                    case 22://设置WiFi成功
                    case 34:
                        if (callback != null && devices.get(deviceAddress) != null) {
                            callback.onStateChange(devices.get(deviceAddress), 11);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤设置WIFI成功");
                        break;
                    case 21://设置WiFi失败
                    case 35:
                        if (callback != null && devices.get(deviceAddress) != null) {
                            callback.onStateChange(devices.get(deviceAddress), 12);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤设置WIFI失败");
                        break;
                    case 5://开始测量
                        if (callback != null && devices.get(deviceAddress) != null) {
                            callback.onStateChange(devices.get(deviceAddress), 5);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤开始测量数据");
                        break;
                }
            }
            break;
            case "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA": //电量更新
            {
                int battery = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", 0);
                String deviceAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // A level of 0, which is also the default when the extra is missing, is neither
                // forwarded nor logged.
                if (battery != 0) {
                    if (callback != null && devices.get(deviceAddress) != null) {
                        callback.onGetBattery(devices.get(deviceAddress), battery);
                    }
                    QNLogUtils.log("DataEventReceiver", "获取到电量：" + battery);
                }
            }
            break;
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT"://获取到实际体重
            {
                // Here a missing extra gives 0.0, which is still forwarded as a weight.
                double weight = intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0);
                String deviceAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (callback != null && devices.get(deviceAddress) != null) {
                    callback.onGetRealTimeWeight(devices.get(deviceAddress), weight);
                }
                // Logged even when the address is not a bound device and nothing was forwarded.
                QNLogUtils.log("DataEventReceiver", "获取到实际体重：" + weight);
            }
            break;
        }
    }
}
