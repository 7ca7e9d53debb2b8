// Stand-in for the QN scale SDK's manager behind ScaleLefuBleService; the same GATT link as the
// other scales here (ScaleBleService).
package com.dravanex.scale.other.lefu.ble;

import android.content.Context;

import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

public class ScaleLefuBleServiceManager {
    private final Context context;

    private ScaleLefuBleServiceManager(Context context) {
        this.context = context;
    }

    public static ScaleLefuBleServiceManager getInstance(Context context) {
        return new ScaleLefuBleServiceManager(context.getApplicationContext());
    }

    public void startConnect(Context context, BleScale scale, BleUser user) {
        ScaleBleService.start(context, scale, user);
    }

    public void stopConnect() {
        ScaleBleService.stop(context);
    }
}
