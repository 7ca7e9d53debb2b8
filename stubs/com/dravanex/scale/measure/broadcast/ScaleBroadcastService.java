// Stand-in for the QN scale SDK's broadcast-scale service. The scan stand-in reports no
// broadcast-only scales, so start and stop go to the same GATT link as the other scales.
package com.dravanex.scale.measure.broadcast;

import android.content.Context;

import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

public class ScaleBroadcastService {
    public static void start(Context context, BleScale scale, BleUser user, boolean passive) {
        ScaleBleService.start(context, scale, user);
    }

    public static void stop(Context context) {
        ScaleBleService.stop(context);
    }
}
