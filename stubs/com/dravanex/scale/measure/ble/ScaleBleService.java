// Stand-in for the QN scale SDK's connection service, over android.bluetooth's GATT. The
// vendor's own scale protocol is not here; this link speaks the Bluetooth SIG Weight Scale
// service (0x181D, Weight Measurement 0x2A9D: flags, weight 0.005 kg or 0.01 lb, optional time)
// and, when the scale has it, the Body Composition service (0x181B, Body Composition Measurement
// 0x2A9C, whose impedance in 0.1 ohm goes with the next weight). It reports through the local
// broadcasts the SDK's receivers take, each with the scale's MAC in EXTRA_DEVICE_ADDRESS:
// CONNECTION_STATE 2 connecting, 1 connected, 5 ready to measure, 9 measurement done, 0
// disconnected (with the log line "Disconnected "); SERVICES_DISCOVERED; REAL_TIME_WEIGHT and
// REAL_TIME_DATA for a new measurement; GET_STORE_DATA for one the scale stored before the link
// (its time is over a minute before the link began); ERROR when the link cannot start.
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class ScaleBleService {
    static final UUID WEIGHT_SCALE = uuid(0x181D), WEIGHT_MEASUREMENT = uuid(0x2A9D);
    static final UUID BODY_COMPOSITION = uuid(0x181B), BODY_COMPOSITION_MEASUREMENT = uuid(0x2A9C);
    static final UUID CLIENT_CONFIG = uuid(0x2902);

    private static BluetoothGatt gatt;
    private static String mac;

    static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    public static synchronized void start(Context context, BleScale scale, BleUser user) {
        stop(context);
        Context app = context.getApplicationContext();
        mac = scale.getMac();
        state(app, mac, 2);
        try {
            gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).connectGatt(app, false, new Link(app, mac));
        } catch (RuntimeException e) {
            send(app, mac, new Intent("com.dravanex.ble.BROADCAST_ERROR")
                    .putExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 3).putExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE", e.toString()));
            state(app, mac, 0);
        }
    }

    public static synchronized void stop(Context context) {
        if (gatt == null) {
            return;
        }
        BluetoothGatt link = gatt;
        gatt = null;
        try {
            link.disconnect();
            link.close();
        } catch (SecurityException ignored) {
        }
        disconnected(context.getApplicationContext(), mac);
    }

    private static void disconnected(Context app, String address) {
        state(app, address, 0);
        QNLogUtils.log("Disconnected ");
    }

    private static void state(Context app, String address, int state) {
        send(app, address, new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE").putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", state));
    }

    private static void send(Context app, String address, Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", address));
    }

    private static int u16(byte[] v, int i) {
        return (v[i] & 0xFF) | (v[i + 1] & 0xFF) << 8;
    }

    private static Date time(byte[] v, int i) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(u16(v, i), v[i + 2] - 1, v[i + 3], v[i + 4], v[i + 5], v[i + 6]);
        return c.getTime();
    }

    private static class Link extends BluetoothGattCallback {
        private final Context app;
        private final String address;
        private final ArrayDeque<BluetoothGattCharacteristic> toSubscribe = new ArrayDeque<>();
        private final long begun = System.currentTimeMillis();
        private double resistance;

        Link(Context app, String address) {
            this.app = app;
            this.address = address;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            synchronized (ScaleBleService.class) {
                if (g != gatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    state(app, address, 1);
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt = null;
                    g.close();
                    disconnected(app, address);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            send(app, address, new Intent("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED"));
            BluetoothGattService body = g.getService(BODY_COMPOSITION);
            if (body != null && body.getCharacteristic(BODY_COMPOSITION_MEASUREMENT) != null) {
                toSubscribe.add(body.getCharacteristic(BODY_COMPOSITION_MEASUREMENT));
            }
            BluetoothGattService weight = g.getService(WEIGHT_SCALE);
            if (weight != null && weight.getCharacteristic(WEIGHT_MEASUREMENT) != null) {
                toSubscribe.add(weight.getCharacteristic(WEIGHT_MEASUREMENT));
            }
            subscribeNext(g);
        }

        private void subscribeNext(BluetoothGatt g) {
            BluetoothGattCharacteristic c = toSubscribe.poll();
            if (c == null) {
                state(app, address, 5);
                return;
            }
            g.setCharacteristicNotification(c, true);
            BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG);
            if (d == null) {
                subscribeNext(g);
                return;
            }
            g.writeDescriptor(d, (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            subscribeNext(g);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) {
            if (BODY_COMPOSITION_MEASUREMENT.equals(c.getUuid()) && v.length >= 4) {
                int flags = u16(v, 0);
                int i = 4 + ((flags & 0x02) != 0 ? 7 : 0) + ((flags & 0x04) != 0 ? 1 : 0)
                        + 2 * Integer.bitCount(flags & 0x1F8);
                if ((flags & 0x200) != 0 && v.length >= i + 2) {
                    resistance = u16(v, i) / 10.0;
                }
            } else if (WEIGHT_MEASUREMENT.equals(c.getUuid()) && v.length >= 3 && u16(v, 1) != 0xFFFF) {
                double weight = (v[0] & 0x01) != 0 ? u16(v, 1) * 0.01 * 0.45359237 : u16(v, 1) * 0.005;
                Date measured = (v[0] & 0x02) != 0 && v.length >= 10 ? time(v, 3) : new Date();
                BleScaleData data = new BleScaleData(weight, resistance, measured);
                resistance = 0;
                if (measured.getTime() < begun - 60_000) {
                    ArrayList<ScaleMeasuredBean> stored = new ArrayList<>();
                    stored.add(new ScaleMeasuredBean(data, 0, null));
                    send(app, address, new Intent("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA")
                            .putParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS", stored));
                    return;
                }
                send(app, address, new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT")
                        .putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight));
                send(app, address, new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA")
                        .putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", new ScaleMeasuredBean(data, 0, null)));
                state(app, address, 9);
            }
        }
    }
}
