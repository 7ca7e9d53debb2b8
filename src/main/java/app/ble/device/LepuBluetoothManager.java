/*
 * Singleton that ties Android Bluetooth adapter state, runtime permission requests and LE scanning
 * to one lazily created Er1BleInterface. Connection, data, recording and heart rate calls are
 * passed on to that interface. Permission requests and checks are sent as URIs through
 * SchemeManager, and their answers arrive asynchronously in SchemeCallback. Adapter on/off changes
 * reach queued StateCallbacks through a broadcast receiver. setContext must run before most
 * methods, since they dereference context without a null check. Stored values such as the
 * threshold and login data are read through PrefsStore.
 */
package app.ble.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.welsanex.lepuble.ble.obj.HeartRateResult;

import app.storage.PrefsStore;
import app.ble.heart.support.BleSupport;
import app.callback.ConnectItemListener;
import app.callback.HeartRateDataListener;
import base.util.BaseUtilPlugin;
import app.scheme2.SchemeCallback;
import app.scheme2.SchemeManager;
import app.scheme2.SchemeRequest;
import app.scheme2.SchemeResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LepuBluetoothManager {
    public Context context;
    public ScanCallback scanCallback;
    public Er1BleInterface bleService;
    /**
     * Zero means not loaded yet; getHeartRateThreshold caches the first positive value it reads
     * from preferences.
     */
    public int heartRateThreshold = 0;
    /**
     * Written only while still null, so the first non-null callback passed to
     * setAssessStateCallback stays in place.
     */
    public BooleanCallback assessStateCallback;
    /**
     * Set before the receiver is registered, and never reset here, so registerStateReceiver
     * registers at most one receiver per instance.
     */
    public boolean receiverRegistered = false;
    public int resultCode;

    public interface StateCallback {
        void onStateChanged(boolean isOn);
    }

    public interface BooleanCallback {
        void onResult(boolean isSuccess);
    }

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    public static volatile LepuBluetoothManager instance;
    public List<StateCallback> bluetoothStateListeners = new ArrayList<>();

    public static LepuBluetoothManager getInstance() {
        if (instance == null) {
            synchronized (LepuBluetoothManager.class) {
                if (instance == null) {
                    instance = new LepuBluetoothManager();
                }
            }
        }
        return instance;
    }

    /**
     * When the adapter is already on, the callback gets true at once. When enable() returns false,
     * it gets false. Otherwise the callback is queued and answered later by the broadcast receiver
     * once the adapter reaches STATE_ON or STATE_OFF.
     */
    public void enableBluetooth(StateCallback callback) {
        // Registered before enable() is called, so the state broadcast that follows a successful
        // request finds the receiver in place.
        registerStateReceiver();
        boolean isEnable = BluetoothAdapter.getDefaultAdapter().isEnabled();
        if (isEnable) {
            if (callback != null) {
                callback.onStateChanged(true);
            }
            return;
        }
        // enable() only reports whether the request started; the final state arrives later through
        // ACTION_STATE_CHANGED.
        boolean result = BluetoothAdapter.getDefaultAdapter().enable();
        if (!result) {
            if (callback != null) {
                callback.onStateChanged(false);
            }
            return;
        }
        Log.e("bluetooth", "bluetooth state = " + BluetoothAdapter.getDefaultAdapter().isEnabled());
        if (isEnable) {
            if (callback != null) {
                callback.onStateChanged(false);
            }
            return;
        }
        // A null callback is never queued, so that caller gets no later notification.
        if (callback != null) {
            addStateListener(callback);
        }
    }

    public final void registerStateReceiver() {
        if (receiverRegistered) { return; }
        receiverRegistered = true;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // The ERROR default makes an intent without the extra match neither branch;
                    // intermediate states such as turning on are ignored the same way.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    Log.e("bluetooth", "bluetooth state =" + state);
                    if (state == BluetoothAdapter.STATE_ON) {
                        // Iterates over a copy because removeStateListener changes the list inside
                        // the loop. Each listener fires once and is then dropped.
                        for (StateCallback callback : new ArrayList<>(bluetoothStateListeners)) {
                            callback.onStateChanged(true);
                            removeStateListener(callback);
                        }
                    }else if (state == BluetoothAdapter.STATE_OFF){
                        // Listeners queued while waiting for STATE_ON also get false here if the
                        // adapter turns off instead, and are then removed.
                        for (StateCallback callback : new ArrayList<>(bluetoothStateListeners)) {
                            callback.onStateChanged(false);
                            removeStateListener(callback);
                        }
                    }
                }
            }
        };

        // The receiver is registered on whatever context was set, so setContext must have run
        // first.
        context.registerReceiver(receiver,new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public final void removeStateListener(StateCallback callback) {
        bluetoothStateListeners.remove(callback);
    }

    /**
     * getBleService creates the service if absent, so listeners can be attached before any
     * connection exists.
     */
    public void addListeners(ConnectItemListener deviceConnectionListener,
                             HeartRateDataListener heartRateDataListener){
        if (deviceConnectionListener != null) {
            getBleService().addConnectionListener(deviceConnectionListener);
        }
        if (heartRateDataListener != null) {
            getBleService().addDataListener(heartRateDataListener);
        }
    }

    /**
     * A null or empty level is ignored; any other string is handed to
     * BaseUtilPlugin.saveLepuDataToDb.
     */
    public void setLogLevel(String logLevel) {
        if (TextUtils.isEmpty(logLevel)) { return; }
        BaseUtilPlugin.saveLepuDataToDb(logLevel);
    }

    public void setAssessStateCallback(BooleanCallback callback) {
        if(this.assessStateCallback != null) {
            return;
        }
        assessStateCallback = callback;
    }

    /**
     * Like addListeners, this creates the service if it does not exist yet.
     */
    public void removeListeners(ConnectItemListener deviceConnectionListener,
                                HeartRateDataListener heartRateDataListener){
        if (deviceConnectionListener != null) {
            getBleService().removeConnectionListener(deviceConnectionListener);
        }
        if (heartRateDataListener != null) {
            getBleService().removeDataListener(heartRateDataListener);
        }
    }

    /**
     * Does nothing when no service exists yet, unlike isRecording, which creates one.
     */
    public void startRecording(){
        if (bleService != null) {
            bleService.startRecording();
        }
    }

    /**
     * The callback is stored first so that startScan and stopScan use it. The scan starts only if
     * the permission response carries an Integer result of 0.
     */
    public void startPermissionScan(ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
        SchemeManager.getInstance().process(SchemeRequest.build(builder -> {
            builder.setUri(Uri.parse("mnyl://permission/open?params={value:[\"android.permission.ACCESS_COARSE_LOCATION\",\"android.permission.ACCESS_FINE_LOCATION\"]}"));
            builder.setContext(context);
            builder.setCallback(new SchemeCallback() {
                @Override
                public void onSuccess(SchemeResponse response) {
                    Map<String, Object> data = response.getData();
                    if (data.size() > 0) {
                        Object result = data.get("result");
                        if (result instanceof Integer) {
                            // A result of 0 counts as granted. Any other value, a non-Integer
                            // result, an empty map or onError leaves the scan unstarted.
                            boolean grant = (Integer) result == 0;
                            if (grant) {
                                startScan();
                            }
                        }
                    }
                }

                @Override
                public void onError(String errorMsg) {

                }
            });
            // The builder lambda is a Kotlin function type, so it must return Unit.INSTANCE.
            return Unit.INSTANCE;
        }));
    }

    /**
     * Returns quietly when the manager, adapter, LE scanner or stored callback is missing; any
     * exception is printed and swallowed.
     */
    public void stopScan() {
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) { return; }
            if (bluetoothManager.getAdapter() == null || bluetoothManager.getAdapter().getBluetoothLeScanner() == null) { return; }
            if(scanCallback != null) {
                bluetoothManager.getAdapter().getBluetoothLeScanner().stopScan(scanCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disconnects but keeps the bleService object, so later calls reuse the same interface.
     */
    public void release(){
        if (bleService != null) {
            bleService.disconnect();
        }
        PrefsStore.INSTANCE.release(context);
    }

    public final void addStateListener(StateCallback callback) {
        if (callback == null) { return; }
        bluetoothStateListeners.add(callback);
    }

    /**
     * Gives the same result as isBluetoothOn: false when the manager or adapter is missing.
     */
    public boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) { return false; }
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter == null) { return false; }
        if (adapter.isEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Codes sent to the callback: 0 when there is no manager or adapter, and -1 when the adapter
     * is off. Otherwise the result comes later from the permission check scheme: 0 for a true
     * result and -2 for anything else.
     */
    public void checkPermissions(String[] permissions, PermissionCallback permissionCallback){
        //先检查蓝牙
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null || bluetoothManager.getAdapter() == null) {
            if (permissionCallback != null) {
                permissionCallback.onResult(0);
            }
            return;
        }
        if (!bluetoothManager.getAdapter().isEnabled()) {
            if (permissionCallback != null) {
                permissionCallback.onResult(-1);
            }
            return;
        }

        // 检查蓝牙权限
        JSONObject object = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            // For example, {"android.permission.BLUETOOTH_SCAN"} becomes
            // {"value":["android.permission.BLUETOOTH_SCAN"]}, which is appended to the URI as
            // params.
            for (String permission : permissions) {
                array.put(permission);
            }
            object.put("value", array);

            Log.e("LepuManager", "checkPermission-" + object.toString());
            SchemeManager.getInstance().process(SchemeRequest.build(builder -> {
                builder.setUri(Uri.parse("mnyl://permission/check?params=" + object.toString()));
                builder.setCallback(new SchemeCallback() {
                    @Override
                    public void onSuccess(SchemeResponse response) {
                        Map<String, Object> data = response.getData();
                        if (data.size() > 0) {
                            Object result = data.get("result");
                            // Only a Boolean result returns early. true maps to 0 and false to -2;
                            // an empty map or a non-Boolean result falls through to the -2 below.
                            int res = -2;
                            if (result instanceof Boolean) {
                                res = (boolean) result ? 0 : -2;
                                if (permissionCallback != null) {
                                    permissionCallback.onResult(res);
                                }
                                return;
                            }
                        }

                        if (permissionCallback != null) {
                            permissionCallback.onResult(-2);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        if (permissionCallback != null) {
                            permissionCallback.onResult(-2);
                        }
                    }
                });
                return null;
            }));
        } catch (JSONException e) {
            e.printStackTrace();
            // A failure while building the JSON is reported as -2, the same code as a denied
            // permission.
            if (permissionCallback != null) {
                permissionCallback.onResult(-2);
            }
        }
    }

    /**
     * mac must be a valid uppercase address such as "00:11:22:AA:BB:CC"; getRemoteDevice throws
     * IllegalArgumentException for any other format.
     */
    public void connectDevice(String mac) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) { return; }
        if (bluetoothManager.getAdapter() == null) { return; }

        BluetoothDevice device = bluetoothManager.getAdapter().getRemoteDevice(mac);
        if (device == null) { return; }
        getBleService().connect(context, device);
    }

    /**
     * Stops only the service's timer, and does nothing when no service exists.
     */
    public void stopMeasure() {
        if (bleService != null) {
            bleService.stopRtTimer();
        }
    }

    /**
     * Uses quality 0 as the default.
     */
    public HeartRateResult getHeartRateResult() {
        return getHeartRateResult(0);
    }

    /**
     * Returns null when no service has been created yet.
     */
    public HeartRateResult getHeartRateResult(int heartQuality) {
        if (bleService != null) {
            return bleService.getHeartRateResult(heartQuality);
        }
        return null;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setResultCode(int code) {
        resultCode = code;
    }

    /**
     * Counts as present whenever the stored string is non-empty; its content is not parsed.
     */
    public boolean hasFitnessTestQuestion() {
        String fitnessTestQuestion = PrefsStore.INSTANCE.getString("fitness_test_question", context);
        return !TextUtils.isEmpty(fitnessTestQuestion);
    }

    public boolean hasMapMeasureResult() {
        String mapMeasureResult = PrefsStore.INSTANCE.getString("map_measure_result", context);
        return !TextUtils.isEmpty(mapMeasureResult);
    }

    public BooleanCallback getAssessStateCallback() {
        return assessStateCallback;
    }

    /**
     * 1 when the adapter is on; 0 when it is off or when the manager or adapter is missing.
     */
    public int getBluetoothState() {
        return isBluetoothOn() ? 1 : 0;
    }

    public boolean isConnected() {
        if (bleService != null) {
            return bleService.getConnected();
        }
        return false;
    }

    public int getHeartRate() {
        if (bleService != null) {
            return bleService.getHeartRate();
        }
        return 0;
    }

    /**
     * Created on first use and kept for the life of the singleton. Callers of this method create
     * the service, while methods that test bleService directly do nothing without it.
     */
    public final Er1BleInterface getBleService() {
        if (bleService == null) {
            bleService = new Er1BleInterface();
        }
        return bleService;
    }

    public boolean isBluetoothOn() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) { return false; }
        if (bluetoothManager.getAdapter() == null) { return false; }
        return bluetoothManager.getAdapter().isEnabled();
    }

    public boolean hasBluetoothLe() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Example: with the cache at 0 and 120 stored under "hrThreshold", this returns 120 and caches
     * it. If 0 is stored, preferences are read again on the next call.
     */
    public int getHeartRateThreshold() {
        int oldValue = heartRateThreshold;
        if (oldValue > 0) { return oldValue; }

        int value = PrefsStore.INSTANCE.getInt("hrThreshold", context);
        heartRateThreshold = value;
        return value;
    }

    /**
     * Reads the login JSON from FlutterSharedPreferences. When it is empty, the separately stored
     * patient SN is returned instead. For example, {"patientSn":123} gives "123". A parse error or
     * a missing patientSn key throws JSONException, and this returns "".
     */
    public String getLoginPatientSn() {
        PrefsStore store = PrefsStore.INSTANCE;

        //get login info
        String loginInfo = store.getString("flutter.login", context,
                "FlutterSharedPreferences");

        if (TextUtils.isEmpty(loginInfo)) {
            return store.getString("flutter.patient_SN", context,
                    "FlutterSharedPreferences");
        } else {
            try {
                return new JSONObject(loginInfo).get("patientSn").toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * Creates the service if needed and reports whether it is recording, not the link state.
     */
    public boolean isRecording() {
        return getBleService().getRecording();
    }

    /**
     * On API 26 and later, the adapter's LE 2M PHY support is recorded in BleSupport before
     * scanning starts.
     */
    public final void startScan() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) { return; }
        if (bluetoothManager.getAdapter() == null) { return; }
        if (Build.VERSION.SDK_INT>=26)
            BleSupport.setLe2MPhySupported(bluetoothManager.getAdapter().isLe2MPhySupported());
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build();
        if(bluetoothManager.getAdapter()!=null && bluetoothManager.getAdapter().getBluetoothLeScanner() != null) {
            // With a null filter list, every advertising device is reported to the stored
            // scanCallback in low latency mode.
            bluetoothManager.getAdapter().getBluetoothLeScanner().startScan(null, settings, scanCallback);
        }
    }

    public interface PermissionCallback {
        void onResult(int res);//0:打开了权限，-1:通知用户打开蓝牙，-2:未授权或exception
    }
}
