// Stand-in for the QN scale SDK's kitchen-scale link; kitchen scales use the same GATT link
// as the other scales here (ScaleBleService).
package com.dravanex.scale.measure.ble;

import android.content.Context;

public class ScaleFoodietManager {
    private final Context context;

    private ScaleFoodietManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ScaleFoodietManager getInstance(Context context) {
        return new ScaleFoodietManager(context);
    }

    public void stopConnect() {
        ScaleBleService.stop(context);
    }
}
