/*
 * Queues scale connect and disconnect requests as work for this service and hands them to
 * ScaleLefuBleServiceManager. The static start and stop methods each build an Intent whose action
 * names the request and enqueue it. onHandleWork later reads that action, plus the scale and user
 * extras for a connect. It then calls the manager singleton, obtained with the application
 * context.
 */
package com.dravanex.scale.other.lefu.ble;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

public class ScaleLefuBleService extends BleProfileService {

    private static final String TAG = ScaleLefuBleService.class.getSimpleName();

    /**
     * These two action strings are the only values onHandleWork acts on. Any other action falls
     * through the switch and is ignored.
     */
    private static final String ACTION_SCALE_BLE_START_CONNECT = "ACTION_SCALE_BLE_START_CONNECT";
    private static final String ACTION_SCALE_BLE_DISCONNECT = "ACTION_SCALE_BLE_DISCONNECT";
    /**
     * Start and stop share one job id, as JobIntentService expects a fixed id for each service
     * class.
     */
    private static final int JOB_ID = 10012;

    public static void start(Context context, BleScale scale, BleUser user) {
        Intent intent = new Intent(ACTION_SCALE_BLE_START_CONNECT);
        // These extra keys must match the ones read in onHandleWork, or the manager receives null.
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER", user);
        JobIntentService.enqueueWork(context, ScaleLefuBleService.class, JOB_ID, intent);
    }

    public static void stop(Context context) {
        // A disconnect intent carries no extras, only the action.
        Intent intent = new Intent(ACTION_SCALE_BLE_DISCONNECT);
        JobIntentService.enqueueWork(context, ScaleLefuBleService.class, JOB_ID, intent);
    }


    @Override
    public void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(TAG, "onHandleWork:" + intent.getAction());
        // A switch on a null String would throw NullPointerException, so intents without an action
        // are dropped here.
        if (intent.getAction() == null) return;
        switch (intent.getAction()) {
            case ACTION_SCALE_BLE_START_CONNECT:
                // A missing extra comes back as null and is passed on unchanged to startConnect.
                BleUser bleUser = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
                BleScale bleScale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
                ScaleLefuBleServiceManager.getInstance(getApplicationContext())
                        .startConnect(getApplicationContext(), bleScale, bleUser);

                break;
            case ACTION_SCALE_BLE_DISCONNECT:
                ScaleLefuBleServiceManager.getInstance(getApplicationContext()).stopConnect();
                break;
        }
    }
}
