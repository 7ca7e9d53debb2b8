// Stand-in for the QN scale SDK's receiver of scale events (user registered, deleted, defined
// delete, visitor, user info synced, Wi-Fi scale bow location, SN): each reaches the listener as
// onScaleEventChange with codes 1 to 7 in that order, for the linked scales only.
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import device.sdk.core.listener.ScaleDataCallback;

public class ScaleEventReceiver extends BroadcastReceiver {
    private static final List<String> EVENTS = Arrays.asList(
            "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA",
            "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA",
            "com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA",
            "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA",
            "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE",
            "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION",
            "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
    private final Map<String, QNBleDevice> devices = new HashMap<>();
    private final ScaleDataCallback callback;
    private QNUser user;

    public ScaleEventReceiver(QNBleDevice device, QNUser user, ScaleDataCallback callback) {
        addDevice(device);
        this.user = user;
        this.callback = callback;
    }

    public void addDevice(QNBleDevice device) {
        if (device != null) {
            devices.put(device.getMac(), device);
        }
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int event = EVENTS.indexOf(intent.getAction()) + 1;
        QNBleDevice device = devices.get(intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS"));
        if (event > 0 && device != null && callback != null) {
            callback.onScaleEventChange(device, event);
        }
    }
}
