// Stand-in for the YC band SDK's Bluetooth core (e.s.a.c.a_2; the SDK is obfuscated and not served): the members
// the app calls, over android.bluetooth. An LE scan goes to the scan listener; the band is reached over GATT on
// the Nordic UART service (commands written to 6E400002, the band's frames notified on 6E400003); the SDK's
// service reports itself started (status 39). Frames are a command byte and its fields (times yy MM dd HH mm ss,
// yy from 2000; numbers unsigned, two bytes little-endian):
//   app -> band: 01 time (sent on connect), 02 language, 03 yy MM dd HH mm (sports since), 04 type (heart-rate
//                test), 05 (wrist calibration)
//   band -> app: 01 features (time set, status 6; feature bit n answers e.s.a.e.n.h(ctx, n)), 02 (language set,
//                78), 04 (rate test started, 79), 03 count (sports records to come, 90), 05 status (wrist
//                calibration), 06 mode start end steps calories metres avgHr interval (a sports record, 88),
//                07 rate mode (heart rate), 08 max min avg (24-hour rates), 09 metres (distance walked today)
package e.s.a.c;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yc.pedometer.sdk.BluetoothLeService;

import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import e.s.a.a.n;

public class a_2 {
    public interface StatusListener { void a(int status); }

    public interface ScanListener { void a(BluetoothDevice device, int rssi, byte[] scanRecord); }

    public static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static a_2 instance;

    final Context context;
    final BluetoothLeService service = new BluetoothLeService();
    final d_2 rates = new d_2();
    final p sports = new p();
    public int features;
    private final Handler main = new Handler(Looper.getMainLooper());
    private ScanListener scanListener;
    private BluetoothGatt gatt;

    a_2(Context context) {
        this.context = context;
    }

    public static synchronized a_2 h(Context context) {
        if (instance == null) instance = new a_2(context.getApplicationContext());
        return instance;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private BluetoothLeScanner scanner() {
        return adapter() == null ? null : adapter().getBluetoothLeScanner();
    }

    public boolean i() {
        return adapter() != null && adapter().isEnabled();
    }

    public boolean j() {
        return adapter() != null;
    }

    public void l(StatusListener listener) {
        main.post(() -> listener.a(39));
    }

    public void k(ScanListener listener) {
        scanListener = listener;
    }

    public BluetoothLeService g() {
        return service;
    }

    public void m() {
        if (scanner() != null) scanner().startScan(scanCallback);
    }

    public void n() {
        if (scanner() != null) scanner().stopScan(scanCallback);
    }

    public void e(String address) {
        gatt = adapter().getRemoteDevice(address).connectGatt(context, false, gattCallback);
    }

    public void f() {
        if (gatt != null) gatt.disconnect();
    }

    void write(int... frame) {
        BluetoothGattService s = gatt == null ? null : gatt.getService(SERVICE);
        if (s == null) return;
        byte[] value = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) value[i] = (byte) frame[i];
        BluetoothGattCharacteristic c = s.getCharacteristic(WRITE);
        c.setValue(value);
        gatt.writeCharacteristic(c);
    }

    private static int u16(byte[] v, int at) {
        return (v[at] & 0xFF) | (v[at + 1] & 0xFF) << 8;
    }

    private static String time(byte[] v, int at) {
        return String.format(Locale.US, "20%02d%02d%02d%02d%02d%02d", v[at], v[at + 1], v[at + 2], v[at + 3], v[at + 4], v[at + 5]);
    }

    private void onFrame(byte[] v) {
        f_2 callback = service.callback;
        switch (v[0]) {
            case 1:
                features = v.length > 1 ? v[1] & 0xFF : 0;
                if (callback != null) callback.g(true, 6);
                break;
            case 2:
                if (callback != null) callback.g(true, 78);
                break;
            case 4:
                if (callback != null) callback.g(true, 79);
                break;
            case 3:
                if (callback != null) callback.a(true, 90, 0, v[1] & 0xFF, null);
                break;
            case 5:
                if (service.wristListener != null) service.wristListener.a(v[1]);
                break;
            case 6:
                n record = new n(v[1] & 0xFF, time(v, 2), time(v, 8), u16(v, 14), u16(v, 16), u16(v, 18) / 1000f, v[20] & 0xFF, v[21] & 0xFF);
                sports.add(record);
                if (callback != null) callback.a(true, 88, record.m(), 0, record);
                break;
            case 7:
                if (rates.rateListener != null) rates.rateListener.a(v[1] & 0xFF, v[2]);
                break;
            case 8:
                if (rates.dailyListener != null) rates.dailyListener.a(v[1] & 0xFF, v[2] & 0xFF, v[3] & 0xFF, true);
                break;
            case 9:
                if (rates.stepListener != null) rates.stepListener.a(new e.s.a.a.o(u16(v, 1) / 1000f));
                break;
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (scanListener != null) scanListener.a(result.getDevice(), result.getRssi(), result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                    g.close();
                    gatt = null;
                    features = 0;
                    if (service.callback != null) service.callback.g(true, 19);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> {
                BluetoothGattService s = g.getService(SERVICE);
                BluetoothGattCharacteristic c = s == null ? null : s.getCharacteristic(NOTIFY);
                BluetoothGattDescriptor d = c == null ? null : c.getDescriptor(CCCD);
                if (d == null) return;
                g.setCharacteristicNotification(c, true);
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(d);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            main.post(() -> {
                if (service.callback != null) service.callback.g(true, 20);
                Calendar now = Calendar.getInstance();
                write(1, now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                        now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            main.post(() -> onFrame(value));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            main.post(() -> {
                if (service.callback != null) service.callback.e(status);
            });
        }
    };
}
