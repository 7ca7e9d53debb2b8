// Stand-in for the QN scale SDK's advertiser, which tells broadcast scales the unit to show:
// it advertises the unit value and the target MAC as manufacturer data over android.bluetooth.
package com.dravanex.scale.measure.broadcast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;

import com.dravanex.scale.decoder.AdvertiseStatusCallback;

public class QNAdvertiseManager {
    private static AdvertiseCallback current;
    private final AdvertiseStatusCallback callback;

    private QNAdvertiseManager(AdvertiseStatusCallback callback) {
        this.callback = callback;
    }

    public static QNAdvertiseManager getInstance(AdvertiseStatusCallback callback) {
        return new QNAdvertiseManager(callback);
    }

    private static BluetoothLeAdvertiser advertiser() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.getBluetoothLeAdvertiser();
    }

    public void advertise(Context context, String mac, String code, int value) {
        stop(context);
        BluetoothLeAdvertiser advertiser = advertiser();
        if (advertiser == null) {
            callback.onStartFailure();
            return;
        }
        byte[] data = new byte[7];
        String[] parts = mac.split(":");
        for (int i = 0; i < 6 && i < parts.length; i++) {
            data[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        data[6] = (byte) value;
        current = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                callback.onStartSuccess();
            }

            @Override
            public void onStartFailure(int errorCode) {
                callback.onStartFailure();
            }
        };
        try {
            advertiser.startAdvertising(new AdvertiseSettings.Builder().setConnectable(false).build(),
                    new AdvertiseData.Builder().addManufacturerData(Integer.parseInt(code, 16), data).build(), current);
        } catch (SecurityException e) {
            callback.onStartFailure();
        }
    }

    public void stop(Context context) {
        BluetoothLeAdvertiser advertiser = advertiser();
        if (current != null && advertiser != null) {
            try {
                advertiser.stopAdvertising(current);
            } catch (SecurityException ignored) {
            }
        }
        current = null;
    }
}
