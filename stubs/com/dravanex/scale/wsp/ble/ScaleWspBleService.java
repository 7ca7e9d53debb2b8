// Stand-in for the QN scale SDK's Wi-Fi scale service; its Bluetooth part is the same GATT link
// as the other scales here (ScaleBleService).
package com.dravanex.scale.wsp.ble;

import android.content.Context;

import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

public class ScaleWspBleService {
    public static void start(Context context, BleScale scale, BleUser user) {
        ScaleBleService.start(context, scale, user);
    }

    public static void stop(Context context) {
        ScaleBleService.stop(context);
    }
}
