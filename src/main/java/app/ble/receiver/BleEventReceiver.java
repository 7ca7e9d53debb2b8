/*
 * Turns connection broadcasts into callbacks for devices registered with addDevice. Each
 * broadcast's device address extra is used to look up a device, so the callback runs only when a
 * callback is set and that address matches a registered key. Connection states become connected,
 * disconnected, connecting or disconnecting callbacks, and a connect also schedules a Wi-Fi info
 * send two seconds later. Errors and timeouts are both reported through onConnectError.
 */
package app.ble.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.DoubleDecoderAdapter;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNWiFiConfig;

import sdk.ble.device.listener.BleConnectionCallback;
import device.sdk.core.constant.BleErrorCode;

import java.util.HashMap;
import java.util.Map;

/**
 * 描述：蓝牙各个事件的BroadcastReceiver
 */

public class BleEventReceiver extends BroadcastReceiver {
    /**
     * Keyed by h(), but onReceive looks devices up by the broadcast's address extra, so keys must
     * match that string. Adding a device with an existing key replaces it.
     */
    public Map<String, QNBleDevice> devices;
    public BleConnectionCallback callback;
    /**
     * Bound to the main looper in the constructor, so delayed tasks run on the main thread.
     */
    public Handler handler;

    /**
     * Read when the delayed post-connect task runs, not when it is posted.
     */
    public QNWiFiConfig wifiConfig;

    public BleEventReceiver() {
        this.handler = new Handler(Looper.getMainLooper());
        this.devices = new HashMap<>();
    }

    public QNWiFiConfig getWifiConfig() {
        return wifiConfig;
    }

    public void setCallback(BleConnectionCallback callback) {
        this.callback = callback;
    }

    public void addDevice(QNBleDevice device) {
        if (null != device) {
            // Null devices are skipped, so the map never holds a null value.
            this.devices.put(device.h(), device);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 蓝牙广播blueTooth Intent为空
        if (intent == null) {
            return;
        }
        // 没有绑定的设备时不处理
        if (this.devices.isEmpty()) {
            QNLogUtils.logAndWrite("BleEventReceiver", "当前绑定的设备为null");
            return;
        }
        // Adapter on/off changes are only logged; that action has no case below and falls to
        // default.
        if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(intent.getAction())) {
            QNLogUtils.log("BleEventReceiver", "蓝牙开关状态发生变化");
        }
        final String action = intent.getAction();
        switch (action) {
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                // A missing state extra reads as 0 and is handled as a disconnect.
                int state = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                final String deviceAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                switch (state) {
                    case 1:
                        if (null != this.callback && null != this.devices.get(deviceAddress)) {
                            this.callback.onConnected(this.devices.get(deviceAddress));
                        }
                        // Posted even when the device is unregistered or no callback is set. At
                        // run time it sends nothing if there is no double decoder adapter or
                        // wifiConfig is null. Example: a disconnect for a registered device
                        // arriving 1 s after connect nulls wifiConfig, so the send is skipped.
                        this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DoubleDecoderAdapter doubleDecoderAdapter = DecoderAdapterManager
                                        .getInstance().getDoubleDecoderAdapter();
                                if (doubleDecoderAdapter == null || wifiConfig == null) {
                                    return;
                                }
                                doubleDecoderAdapter.sendWIFIInfo(wifiConfig.c(),
                                        wifiConfig.a(), 3, 4);
                            }
                        }, 2000);
                        QNLogUtils.log("BleEventReceiver", "蓝牙秤已连接");
                        break;
                    case 0:
                        if (null != this.callback && null != this.devices.get(deviceAddress)) {
                            this.callback.onDisconnected(this.devices.get(deviceAddress));
                            // Cleared only inside this check, so a disconnect for an unregistered
                            // address, or with no callback, keeps the old config.
                            wifiConfig = null;
                        }
                        QNLogUtils.log("BleEventReceiver", "蓝牙秤已断开连接");
                        break;
                    case 2:
                        if (null != this.callback && null != this.devices.get(deviceAddress)) {
                            this.callback.onConnecting(this.devices.get(deviceAddress));
                        }
                        QNLogUtils.log("BleEventReceiver", "蓝牙秤正在连接");
                        break;
                    case 3:
                        if (null != this.callback && null != this.devices.get(deviceAddress)) {
                            this.callback.onDisconnecting(this.devices.get(deviceAddress));
                        }
                        QNLogUtils.log("BleEventReceiver", "蓝牙秤正在断开连接");
                        break;
                    // State -1 is reported through onDisconnecting, the same as state 3, but
                    // without a log line.
                    case -1:
                        if (null != this.callback && null != this.devices.get(deviceAddress)) {
                            this.callback.onDisconnecting(this.devices.get(deviceAddress));
                        }
                        break;
                    default:
                        break;
                }
                break;
            case "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED":
                String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (null != this.callback && null != this.devices.get(address)) {
                    this.callback.onServiceSearchComplete(this.devices.get(address));
                }
                QNLogUtils.log("BleEventReceiver", "启动扫描服务搜索完成");
                break;
            case "com.dravanex.ble.BROADCAST_ERROR":
                int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                String message = intent.getStringExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE");
                final String targetAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                QNLogUtils.log("BleEventReceiver", "出现蓝牙错误: " + errorCode + ";msg:" + message);
                if (null != this.callback && null != this.devices.get(targetAddress)) {
                    this.callback.onConnectError(this.devices.get(targetAddress), errorCode);
                }
                break;
            case "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME":
                QNLogUtils.log("BleEventReceiver", "出现连接超时错误");
                String connectAddress = intent
                        .getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (null != this.callback && null != this.devices.get(connectAddress)) {
                    // Timeouts carry no code extra, so the reported code comes from
                    // BleErrorCode.ERROR_BLE_CONNECT_OVERTIME.
                    this.callback.onConnectError(this.devices.get(connectAddress),
                            BleErrorCode.ERROR_BLE_CONNECT_OVERTIME.getCode());
                }
                break;
            default:
                break;
        }
    }
}
