// Stand-in for the InBody SDK's manager (app.ble.BleManager; the vendor SDK is not served): the members the
// app calls, over android.bluetooth. It scans through the SDK's own BleScanManager (the user picks from the
// list, or the one device left in range is taken), connects over GATT and reports to its listeners in JSON:
// "BleState" (BluetoothProfile's codes, and 4 while scanning), "ErrorCode", "ScannedList". The scale's
// measurement protocol is not known: a scale is reported set up once its services are found. Each "ScannedList"
// update names the device just heard first. connectDevice names the model of the next scan only; after it the
// model given to startMeasurement (the scale page's) is scanned for again. Band messages go
// out as Alert Notification "New Alert"s (service 0x1811, characteristic 0x2A46), and the band is then let go.
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationManagerCompat;

import com.calretix.inbodysdk.IB_BTDeviceInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BleManager {
    public interface EventListener {
        void onEvent18(JSONObject o); void onEvent19(JSONObject o); void onDataReceived(JSONObject o); void onEvent21(JSONObject o);
        void onDeviceFound(JSONObject o); void onConnecting(JSONObject o); void onConnected(JSONObject o); void onDisconnected(JSONObject o);
        void onDeviceFound2(JSONObject o); void onConfigured(JSONObject o); void onEvent6(JSONObject o); void onEvent4(JSONObject o);
        void onRemoveDevice(JSONObject o); void onEvent8(JSONObject o); void onError(JSONObject o); void onConnectSuccess(JSONObject o);
        void onDescriptorWrite(JSONObject o); void onEvent15(JSONObject o); void onEvent25(JSONObject o); void onConnectFail(JSONObject o);
        void onDeviceBonded(JSONObject o); void onEvent(JSONObject o); void onCharacteristicRead(JSONObject o); void onCharacteristicWrite(JSONObject o);
    }

    public interface MessageListener {
        void onResult(JSONObject resultData);
    }

    public static final int STATE_SCANNING = 4;
    public static final UUID ALERT_SERVICE = UUID.fromString("00001811-0000-1000-8000-00805f9b34fb");
    public static final UUID NEW_ALERT = UUID.fromString("00002a46-0000-1000-8000-00805f9b34fb");
    public static BleManager instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    private String model = "";
    private String measurementModel = "";
    private List<IB_BTDeviceInfo> lastScanned = new ArrayList<>();
    private int state = BluetoothProfile.STATE_DISCONNECTED;
    private EventListener listener;
    private MessageListener fallback;
    private BluetoothGatt gatt;

    public static synchronized BleManager getInstance() {
        if (instance == null) instance = new BleManager();
        return instance;
    }

    public int getState() {
        return state;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public void setFallbackListener(MessageListener listener) {
        fallback = listener;
    }

    /** Starts the SDK for a device model; the user's profile is kept by the scale's protocol, which is not known here. */
    public void startMeasurement(int height, int weight, int age, String gender, String deviceModel, boolean flag, Context context) {
        measurementModel = deviceModel;
        connectDevice(deviceModel, context);
        if (listener != null) listener.onDescriptorWrite(json("BleState", state));
    }

    public void connectDevice(String deviceModel, Context context) {
        model = deviceModel;
        this.context = context.getApplicationContext();
    }

    /** Idle: scans (true: until the user picks, false: until one device is left in range); scanning: stops; else disconnects. */
    public void startScan(boolean userPicks) {
        BleScanManager scanner = BleScanManager.getInstance();
        if (state == STATE_SCANNING) {
            scanner.cancelScan();
        } else if (state != BluetoothProfile.STATE_DISCONNECTED) {
            if (gatt != null) gatt.disconnect();
        } else {
            scanner.setListener(scanListener);
            BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (userPicks) scanner.startScanLegacy(model, context, adapter); else scanner.startScan(model, context, adapter);
            model = measurementModel;
            setState(STATE_SCANNING, 0);
        }
    }

    public void connectBluetooth(BluetoothDevice device) {
        if (state == STATE_SCANNING) BleScanManager.getInstance().onDeviceSelected(device); else connect(device);
    }

    public void removePreviousDevice() {
        if (gatt != null) gatt.disconnect();
        if (listener != null) listener.onRemoveDevice(json("BleState", state));
    }

    public boolean isNotificationAccessEnabled() {
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    public void sendTextMessage(int type, String title, String text) {
        alert(type == 1 ? 7 : type == 1024 ? 1 : 9, title + ": " + text);
    }

    public void sendCallerId(String number, String name) {
        alert(3, name != null ? name : number);
    }

    public void sendCallNotification(String number, String name, String body) {
        alert(5, (name != null ? name : number) + ": " + body);
    }

    /** New Alert: category (7 schedule, 1 email, 9 instant message, 3 call, 5 SMS), one new alert, UTF-8 text. */
    private void alert(int category, String text) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(ALERT_SERVICE);
        BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(NEW_ALERT);
        if (c == null) return;
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        byte[] value = new byte[t.length + 2];
        value[0] = (byte) category;
        value[1] = 1;
        System.arraycopy(t, 0, value, 2, t.length);
        c.setValue(value);
        gatt.writeCharacteristic(c);
    }

    private void connect(BluetoothDevice device) {
        setState(BluetoothProfile.STATE_CONNECTING, 0);
        gatt = device.connectGatt(context, false, gattCallback);
    }

    private void setState(int state, int errorCode) {
        this.state = state;
        JSONObject j = json("BleState", state, "ErrorCode", errorCode);
        if (listener != null) listener.onEvent4(j);
        if (fallback != null && (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_DISCONNECTED)) fallback.onResult(j);
    }

    private static JSONObject json(Object... pairs) {
        JSONObject j = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) j.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException ignored) {
        }
        return j;
    }

    private final BleScanManager.ScanListener scanListener = new BleScanManager.ScanListener() {
        @Override
        public void onDevicesUpdated(List<IB_BTDeviceInfo> devices) {
            // The scanner replaces a device's entry with a new one on each report, so the entry not in the last
            // update is the device just heard.
            ArrayList<IB_BTDeviceInfo> list = new ArrayList<>(devices);
            for (IB_BTDeviceInfo info : devices) {
                if (!lastScanned.contains(info)) {
                    list.remove(info);
                    list.add(0, info);
                    break;
                }
            }
            lastScanned = new ArrayList<>(devices);
            if (listener != null) listener.onError(json("BleState", state, "ScannedList", list));
        }

        @Override
        public void onResult(JSONObject result) {
            if (result.optInt("IsSuccess") == 1) {
                BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                connect(adapter.getRemoteDevice(result.optString("EXTRA_DEVICE")));
            } else {
                setState(BluetoothProfile.STATE_DISCONNECTED, result.optInt("ErrorCode"));
            }
        }

        @Override
        public void onCancel(JSONObject result) {
            setState(BluetoothProfile.STATE_DISCONNECTED, 0);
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
                    setState(BluetoothProfile.STATE_DISCONNECTED, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> {
                setState(BluetoothProfile.STATE_CONNECTED, 0);
                if (listener != null) listener.onConnectSuccess(json("BleState", state));
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (NEW_ALERT.equals(c.getUuid())) main.post(g::disconnect);
        }
    };
}
