/*
 * Bridges a Flutter method channel named body_fat_scale to the QNBleApi scale SDK: onMethodCall
 * dispatches Dart calls for Bluetooth checks, permissions, scanning, connect and disconnect, and
 * most of them reply through SDK ResultCallbacks. SDK callbacks flow back the other way as channel
 * events (device_found, device_status, measure_result, history_data), each posted to the main
 * thread by postEvent or postListEvent. Discovered devices are kept in the devices map and also
 * serialized to SharedPreferences under their h() value, so connect can find a device seen in an
 * earlier session. onAttachedToEngine must run first, since it creates the handler, Gson and
 * preferences that the callbacks use, and it calls init to register the SDK listeners.
 */
package app.bodyfat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.qn.device.out.QNBleBroadcastDevice;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNBleKitchenDevice;
import com.qn.device.out.QNScaleData;
import com.qn.device.out.QNScaleItemData;
import com.qn.device.out.QNUser;

import app.scheme2.SchemeCallback;
import app.scheme2.SchemeManager;
import app.scheme2.SchemeRequest;
import app.scheme2.SchemeResponse;

import ble.api.QNBleApi;
import ble.api.ScaleRecord;
import ble.api.callback.BleConnectionCallback;
import ble.api.callback.DeviceDiscoveryListener;
import ble.api.callback.ExternalLogListener;
import ble.api.callback.ResultCallback;
import ble.api.callback.ScaleDataCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BodyFatScalePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Created in onAttachedToEngine; every event to Dart goes out through it, by way of postEvent
     * or postListEvent.
     */
    private MethodChannel channel;

    @SuppressLint("StaticFieldLeak")
    private Context context;
    /**
     * Guards init so SDK setup and listener registration happen once per plugin instance, even if
     * the engine attaches again.
     */
    private boolean initialized = false;
    /**
     * Devices keyed by their h() value; filled by scan discovery and by connect's preference
     * fallback, and read by connect and disconnect.
     */
    private HashMap<String, QNBleDevice> devices = new HashMap<>();
    private Gson gson;
    /**
     * Holds each discovered device as Gson JSON under its h() value, which lets connect rebuild a
     * device that was not found in this session.
     */
    private SharedPreferences preferences;

    private Activity activity;
    private BluetoothManager bluetoothManager;
    /**
     * Tracks whether bluetoothStateReceiver is registered, so attach registers it once and detach
     * unregisters only what was registered.
     */
    private boolean receiverRegistered;
    /**
     * Main-looper handler; channel events are posted through it because Flutter channel calls must
     * run on the platform main thread.
     */
    private Handler mainHandler;
    /**
     * Last link state stored by setBleStatus; starts at 0. isBleReady treats -1, 0 and 2 as not
     * connected, so for example 1 (set by deviceStateListener.c) counts as ready.
     */
    private int bleStatus;
    /**
     * User passed with the most recent connect that got a callback; it is stored whatever the
     * code, and scaleListener.h applies it to each stored record before reading that record's
     * data.
     */
    private QNUser user;
    /**
     * The device of the last connect the SDK accepted: the one a new connect disconnects first.
     */
    private QNBleDevice connectedDevice;

    /**
     * Result of an openBluetooth call that is waiting for the adapter to reach STATE_ON or
     * STATE_OFF; cleared once answered, so a later broadcast cannot reply twice.
     */
    MethodChannel.Result pendingResult;

    /**
     * Permissions that checkPermission sends to the scheme handler.
     */
    private static String[] permissions = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
    };

    /**
     * Returns the static array itself, not a copy, so writes by a caller change what
     * checkPermission requests.
     */
    public static String[] getPermissions() {
        return permissions;
    }

    /**
     * Registered with the SDK in init; turns measurement callbacks into measure_result and
     * history_data events, and link-state callbacks into device_status.
     */
    ScaleDataCallback scaleListener = new ScaleDataCallback() {
        @Override
        public void a(QNBleDevice qnBleDevice, int event) {
            log("onScaleEventChange result code:" + event);
        }

        @Override
        public void d(QNBleDevice qnBleDevice, double weight) {

        }

        @Override
        public void b(QNBleDevice qnBleDevice, QNScaleData qnScaleData) {
            // Logs both objects as JSON, then sends one measure_result map: the parsed items, plus
            // measureTime from c().getTime() and the device's h() value as address.
            logJson("onGetScaleData", qnBleDevice);
            logJson("onGetScaleData", qnScaleData);

            HashMap<String, Object> mapData = parseScaleData(qnScaleData);
            mapData.put("measureTime", qnScaleData.c().getTime());
            mapData.put("address", qnBleDevice.h());
            postEvent("measure_result", mapData);

        }

        @Override
        public void f(QNBleDevice qnBleDevice, int battery) {
            log("onGetElectric result electric:" + battery);
        }

        @Override
        public void h(QNBleDevice qnBleDevice, List<ScaleRecord> list) {
            logJson("onGetStoredScale", qnBleDevice);
            // A null or empty list sends no history_data event at all.
            if (list == null || list.size() <= 0) {
                return;
            }
            List<HashMap<String, Object>> measureHistoryList = new ArrayList<>();

            for (ScaleRecord scaleRecord : list) {
                if (scaleRecord == null) {
                    continue;
                }
                // f(user) runs before e() is read, which gives each record the user from the last
                // connect; user stays null until some connect has called back.
                scaleRecord.f(user);
                QNScaleData qnScaleData = scaleRecord.e();
                HashMap<String, Object> dataMap = parseScaleData(qnScaleData);
                dataMap.put("measureTime", qnScaleData.c().getTime());
                dataMap.put("address", qnBleDevice.h());
                measureHistoryList.add(dataMap);
            }
            // All non-null records go out together as one list event, each map shaped like a
            // measure_result map.
            postListEvent("history_data", measureHistoryList);
        }

        @Override
        public void e(QNBleDevice qnBleDevice, int state) {
            // SDK state codes pass straight through, and this is the only path by which values
            // such as -1 or 2 reach bleStatus.
            setBleStatus(state);
        }
    };

    /**
     * Attached only while scanning: startScan sets it and stopScan clears it, so no discovery
     * listener is set after stopScan.
     */
    DeviceDiscoveryListener scanListener = new DeviceDiscoveryListener() {
        @Override
        public void d() {
            log("onStartScan");
        }

        @Override
        public void f(int code) {
            log("onScanFail code:" + code);
            String tip = "";
            // Maps failure codes 1 to 7 to fixed user-facing messages; any other code, for example
            // 0 or 9, falls to the default message.
            switch (code) {
                case 1:
                    tip = "蓝牙处于关闭状态\t请打开";
                    break;
                case 2:
                    tip = "设备不支持蓝牙4.0\t请升级手机系统版本或更换手机";
                    break;
                case 3:
                    tip = "内部错误\t请重新启动扫描";
                    break;
                case 4:
                    tip = "缺少蓝牙权限\t请在清单文件中申请蓝牙权限";
                    break;
                case 5:
                    tip = "缺少位置权限\tq请申请位置权限";
                    break;
                case 6:
                    tip = "没有扫描到任何蓝牙设备\t请重启手机蓝牙";
                    break;
                case 7:
                    tip = "手机位置信息开关未打开\t请去设置中打开";
                    break;
                default:
                    tip = "未知错误\t请重新扫描";
                    break;
            }

            HashMap<String, Object> mapData = new HashMap<>();
            try {
                mapData.put("msg", tip);
                mapData.put("code", code);
                // Sent under device_found, the same name a discovery uses, but with msg and code
                // instead of name and address; the Dart side tells the two apart by these keys.
                postEvent("device_found", mapData);
            } catch (Throwable throwable) {
                log("onDeviceDiscover error " + throwable.toString());
            }
        }

        @Override
        public void c() {
            log("onStopScan");
        }

        @Override
        public void e(QNBleDevice qnBleDevice) {
            logJson("onDeviceDiscover device:", qnBleDevice);
            if (qnBleDevice == null) {
                return;
            }
            // A later discovery with the same h() replaces the earlier entry, both in the map and
            // in preferences.
            devices.put(qnBleDevice.h(), qnBleDevice);
            try {
                // Persisting is best effort: a serialization or storage error is swallowed, and
                // the device event is still sent.
                preferences.edit().putString(qnBleDevice.h(), gson.toJson(qnBleDevice)).apply();
            } catch (Throwable ignored) {
            }
            HashMap<String, Object> mapData = new HashMap<>();
            try {
                mapData.put("name", qnBleDevice.f());
                mapData.put("address", qnBleDevice.h());
                postEvent("device_found", mapData);
            } catch (Throwable throwable) {
                log("onDeviceDiscover error " + throwable.toString());
            }
        }

        @Override
        public void a(QNBleKitchenDevice qnBleKitchenDevice) {
            log("onKitchenDeviceDiscover qnBleKitchenDevice:" + qnBleKitchenDevice.toString());
        }

        @Override
        public void b(QNBleBroadcastDevice device) {
            log("onBroadcastDeviceDiscover device:" + device.toString());
        }
    };

    ExternalLogListener logListener = new ExternalLogListener() {
        @Override
        public void a(String log) {
            // The match is exact apart from letter case and includes the trailing space; only that
            // log line marks the link as down (status 0).
            if ("Disconnected ".equalsIgnoreCase(log)) {
                setBleStatus(0);
            }
        }
    };

    /**
     * Set in init; maps connection callbacks to device_status: c sets 1, a and f set 0, and the
     * others only log.
     */
    BleConnectionCallback deviceStateListener = new BleConnectionCallback() {
        @Override
        public void d(QNBleDevice qnBleDevice) {
            log("onConnecting");
        }

        @Override
        public void c(QNBleDevice qnBleDevice) {
            setBleStatus(1);
        }

        @Override
        public void e(QNBleDevice qnBleDevice) {
            log("onServiceSearchComplete");

        }

        @Override
        public void a(QNBleDevice device) {
            setBleStatus(0);
        }

        @Override
        public void f(QNBleDevice qnBleDevice, int code) {
            setBleStatus(0);
        }

        @Override
        public void b(QNBleDevice qnBleDevice) {
            log("onDisconnecting");
        }
    };

    /**
     * Filter for adapter on/off transitions only; used when registering bluetoothStateReceiver.
     */
    public static IntentFilter createStateFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }


    /**
     * Finishes a pending openBluetooth call: STATE_ON replies true and STATE_OFF replies false.
     * Intermediate states such as STATE_TURNING_ON match neither branch, so the reply waits for
     * the final state.
     */
    private final BroadcastReceiver bluetoothStateReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    switch (action) {
                        case BluetoothAdapter.ACTION_STATE_CHANGED:
                            int state =
                                    intent.getIntExtra(
                                            BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                            if (state == BluetoothAdapter.STATE_ON) {
                                if (pendingResult != null) {
                                    pendingResult.success(true);
                                }
                                pendingResult = null;
                            } else if (state == BluetoothAdapter.STATE_OFF) {
                                if (pendingResult != null) {
                                    pendingResult.success(false);
                                }
                                pendingResult = null;
                            }
                            break;
                    }
                }
            };


    /**
     * Builds the SDK user with the fixed id "1" from the given gender, height and birthday; the
     * callback only logs the outcome, and connect uses whatever buildUserSimple returns.
     */
    public QNUser buildDefaultUser(String genderStr, int height, Date date) {
        return QNBleApi.getInstance(context).buildUserSimple("1", height, genderStr, date, new ResultCallback() {
            @Override
            public void a(int code, String msg) {
                log("buildUser result code:" + code + " msg:" + msg);
            }
        });
    }

    private void init(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        log("init start");
        // The outcome of initSdk is only logged; listener registration below goes ahead whatever
        // the code.
        QNBleApi.getInstance(context).initSdk("YOUR_APP_ID", "file:///android_asset/YOUR_APP_ID.qn", new ResultCallback() {
            @Override
            public void a(int code, String msg) {
                log("init result code:" + code + " msg:" + msg);
            }
        });
        // The connection, data and log listeners are set once here, while the scan listener is set
        // and cleared for each scan.
        QNBleApi.getInstance(context).setBleConnectionChangeListener(deviceStateListener);
        QNBleApi.getInstance(context).setDataListener(scaleListener);
        QNBleApi.getInstance(context).setExternalLogListener(logListener);
        log("init end");
    }

    private boolean isBleReady() {
        // connect uses this check to decide whether connectedDevice must be disconnected before
        // the new connect.
        return bleStatus != -1 && bleStatus != 0 && bleStatus != 2;
    }

    private void log(String msg) {
        Log.i("flutter", "ComboBodyFat plugin " + msg);
    }

    private void logJson(String prefix, Object object) {
        // Null objects log nothing, and serialization errors are swallowed so they do not escape
        // into the calling callback.
        if (object == null) {
            return;
        }
        try {
            String msg = gson.toJson(object);
            log(prefix + " " + msg);
        } catch (Throwable ignored) {
        }
    }

    private void openBluetooth(MethodChannel.Result result) {
        log("openBluetooth start");
        if (bluetoothManager == null) {
            result.success(false);
            log("openBluetooth failed bluetoothManager null");
            return;
        }
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            result.success(false);
            log("openBluetooth failed BluetoothAdapter null");
            return;
        }
        // Already on, or enable() refused: no state broadcast follows, so the reply is given now.
        if (bluetoothAdapter.isEnabled()) {
            result.success(true);
            return;
        }
        if (!bluetoothAdapter.enable()) {
            result.success(false);
            return;
        }
        // Otherwise the reply comes later from bluetoothStateReceiver. That receiver is registered
        // only while attached to an activity. The receiver and method calls both run on the main
        // thread, so storing the Result right after enable() cannot miss the broadcast.
        pendingResult = result;
        log("openBluetooth success 等待回调");
    }


    private void setBleStatus(int status) {
        bleStatus = status;
        log("setBleStatus status:" + bleStatus);
        HashMap<String, Object> mapData = new HashMap<>();
        try {
            // Every call sends device_status with a single status key, even when the value has not
            // changed.
            mapData.put("status", bleStatus);
            postEvent("device_status", mapData);
        } catch (Throwable throwable) {
            log("setBleStatus error:" + throwable.toString());
        }
    }

    void startScan(MethodCall call, MethodChannel.Result result) {
        // The listener is attached before discovery starts so it is in place for the first
        // discovery callback; the Result gets true only on code 0.
        QNBleApi.getInstance(context).setBleDeviceDiscoveryListener(scanListener);
        QNBleApi.getInstance(context).startBleDeviceDiscovery(new ResultCallback() {
            @Override
            public void a(int code, String msg) {
                log("startScan result code:" + code + " msg:" + msg);
                result.success(code == 0);
            }
        });
    }

    void stopScan(MethodCall call, MethodChannel.Result result) {
        // Clearing the listener first means discoveries that arrive while the stop completes are
        // not forwarded.
        QNBleApi.getInstance(context).setBleDeviceDiscoveryListener(null);
        QNBleApi.getInstance(context).stopBleDeviceDiscovery(new ResultCallback() {
            @Override
            public void a(int code, String msg) {
                log("stopScan result code:" + code + " msg:" + msg);
                result.success(code == 0);
            }
        });
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        if (receiverRegistered) {
            return;
        }
        // Registers bluetoothStateReceiver once; a failure is only logged and leaves
        // receiverRegistered false, so a later attach tries again.
        try {
            activity.registerReceiver(bluetoothStateReceiver, createStateFilter());
            receiverRegistered = true;
        } catch (Throwable throwable) {
            log("registerReceiver error:" + throwable.toString());
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "body_fat_scale");
        channel.setMethodCallHandler(this);
        this.context = flutterPluginBinding.getApplicationContext();
        // Order matters: the handler, preferences, Bluetooth manager and Gson are created before
        // init, because the listeners it registers use them when callbacks arrive.
        mainHandler = new Handler(Looper.getMainLooper());
        preferences = context.getSharedPreferences("body_fat_scale", Context.MODE_PRIVATE);
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        gson = new Gson();
        // Drops the in-memory devices from any earlier attach; preference entries are kept, so
        // connect can still restore those devices.
        devices.clear();
        init(context);
    }

    @Override
    public void onDetachedFromActivity() {
        // Unregisters only if attach succeeded; if unregistering throws, the flag stays true and
        // the error is logged.
        if (!receiverRegistered) {
            return;
        }
        try {
            activity.unregisterReceiver(bluetoothStateReceiver);
            receiverRegistered = false;
        } catch (Throwable throwable) {
            log("onDetachedFromActivity error:" + throwable.toString());
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Stops routing Dart calls here; the SDK listeners registered in init are left in place.
        channel.setMethodCallHandler(null);
        this.context = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {
        String method = methodCall.method;
        // A null or empty method name gets notImplemented, as does any name not listed below.
        if (TextUtils.isEmpty(method)) {
            result.notImplemented();
            return;
        }
        if (method.equals("checkBluetoothIsOpen")) {
            checkBluetoothOpen(result);
        } else if (method.equals("openBluetooth")) {
            openBluetooth(result);
        } else if (method.equals("checkPermission")) {
            checkPermission(methodCall, result);
        } else if (method.equals("startScan")) {
            startScan(methodCall, result);
        } else if (method.equals("connect")) {
            connect(methodCall, result);
        } else if (method.equals("stopScan")) {
            stopScan(methodCall, result);
        } else if (method.equals("disconnect")) {
            disconnect(methodCall, result);
        } else {
            result.notImplemented();
        }
    }

    private void postEvent(String methodName, HashMap<String, Object> data) {
        // Posting moves the send onto the main looper, so SDK callbacks on other threads can call
        // this; the map is sent after this method has returned.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (channel != null) {
                    channel.invokeMethod(methodName, data);
                }
            }
        });
    }

    private void postListEvent(String methodName, List<HashMap<String, Object>> data) {
        // Same as postEvent but with a list payload, which history_data uses.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (channel != null) {
                    channel.invokeMethod(methodName, data);
                }
            }
        });
    }

    private void checkBluetoothOpen(MethodChannel.Result result) {
        log("checkBluetoothIsOpen start");
        // Answers synchronously: false when there is no manager or adapter, otherwise the
        // adapter's current enabled state.
        if (bluetoothManager == null) {
            result.success(false);
            log("checkBluetoothIsOpen failed bluetoothManager null");
            return;
        }
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            result.success(false);
            log("checkBluetoothIsOpen failed BluetoothAdapter null");
            return;
        }
        boolean enabled = bluetoothAdapter.isEnabled();
        result.success(enabled);
        log("checkBluetoothIsOpen end enabled:" + enabled);
    }

    private void checkPermission(MethodCall methodCall, final MethodChannel.Result result) {

        // Asks the scheme handler to check the permissions; the reply is 0 when the response data
        // holds an Integer result of 0, and -2 in every other case, including onError.
        SchemeManager.getInstance().process(SchemeRequest.build(new Function1<SchemeRequest.Builder, Unit>() {
            @Override
            public Unit invoke(SchemeRequest.Builder builder) {
                JSONObject jsonObject = new JSONObject();
                JSONArray permissionsArray = new JSONArray();
                // Builds {"value": [the four permission names]}, which is appended to the URI
                // query below without encoding.
                for (int i = 0; i < getPermissions().length; i++) {
                    permissionsArray.put(getPermissions()[i]);
                }
                try {
                    jsonObject.put("value", permissionsArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                builder.setUri(Uri.parse("mnyl://permission/open?params=" + jsonObject.toString()));
                builder.setContext(context);
                builder.setCallback(new SchemeCallback() {
                    @Override
                    public void onSuccess(SchemeResponse response) {
                        Map<String, Object> mapData = response.getData();
                        if (mapData.size() > 0) {
                            Object obj = mapData.get("result");
                            if (obj instanceof Integer) {
                                if (((Integer) obj).intValue() == 0) {
                                    //有权限
                                    result.success(0);
                                    return;
                                }
                            }
                        }
                        //无权限
                        result.success(-2);
                    }

                    @Override
                    public void onError(String message) {
                        result.success(-2);
                    }
                });
                return Unit.INSTANCE;
            }
        }));
    }

    private void connectDevice(QNBleDevice qnBleDevice, QNUser qnUser, MethodChannel.Result result) {
        // Replies only from the SDK callback, with true on code 0. user is set on every callback,
        // but connectedDevice changes only on success, so after a failed connect the older device
        // is still the one a later connect disconnects.
        QNBleApi.getInstance(context).connectDevice(qnBleDevice, qnUser, new ResultCallback() {
            @Override
            public void a(int code, String msg) {
                log("connectDevice result code:" + code + " msg:" + msg);
                result.success(code == 0);
                user = qnUser;
                if (code == 0) {
                    connectedDevice = qnBleDevice;
                }
            }
        });
    }

    private void connect(MethodCall methodCall, MethodChannel.Result result) {
        // Each missing-argument or empty-address case replies false at once, before any SDK call.
        if (methodCall == null) {
            result.success(false);
            return;
        }
        if (!methodCall.hasArgument("address")) {
            result.success(false);
            return;
        }

        String address = methodCall.argument("address");
        if (TextUtils.isEmpty(address)) {
            result.success(false);
            return;
        }

        // Defaults when arguments are absent: height 165, gender male, and the birthday set below.
        int height = 165;
        if (methodCall.hasArgument("height")) {
            height = (Integer) methodCall.argument("height");
        }

        String genderStr = "male";
        // Only gender 1 means female; any other value, or no gender argument, gives male.
        if (methodCall.hasArgument("gender") && ((Integer) methodCall.argument("gender")) == 1) {
            genderStr = "female";
        }

        Calendar calendar = Calendar.getInstance();
        // Calendar months count from 0, so this default is 1 February 1970 at the current time of
        // day; a birthday argument replaces it with that epoch-millisecond value.
        calendar.set(1970, 1, 1);
        if (methodCall.hasArgument("birthday")) {
            calendar.setTimeInMillis((Long) methodCall.argument("birthday"));
        }

        log("connect start connect:" + address + " height:" + height + " gender:" + genderStr + " birthday:" + calendar.getTimeInMillis());
        // Looks in memory first, then in preferences; a device restored from JSON is cached in
        // devices, so the next connect or disconnect finds it directly.
        QNBleDevice qnBleDevice = devices.get(address);
        if (qnBleDevice == null) {
            String dataValue = preferences.getString(address, null);
            try {
                // A missing key gives a null string; that, or a parse error, leaves qnBleDevice
                // null, and the call replies false.
                qnBleDevice = gson.fromJson(dataValue, QNBleDevice.class);
            } catch (Throwable ignored) {
            }
            if (qnBleDevice == null) {
                log("connect end qnBleDevice null address:" + address + " height:" + height);
                result.success(false);
                return;
            } else {
                devices.put(address, qnBleDevice);
            }
        }
        QNUser qnUser = buildDefaultUser(genderStr, height, calendar.getTime());
        log("defaultUser isExist:" + (qnUser != null));
        // When a link is up, the connected device is disconnected first. The requested one is
        // connected only on code 0; otherwise this call's Result gets false.
        if (isBleReady()) {
            // Copied into a local because qnBleDevice is reassigned above and so cannot be
            // captured by the anonymous callback.
            QNBleDevice targetDevice = qnBleDevice;
            QNBleApi.getInstance(context).disconnectDevice(connectedDevice, new ResultCallback() {
                @Override
                public void a(int code, String msg) {
                    if (code == 0) {
                        connectDevice(targetDevice, qnUser, result);
                    } else {
                        result.success(false);
                    }
                }
            });
        } else {
            connectDevice(qnBleDevice, qnUser, result);
        }
    }

    private void disconnectDevice(QNBleDevice bleDevice, MethodChannel.Result result) {
        // Replies true only when the SDK reports code 0.
        QNBleApi.getInstance(context).disconnectDevice(bleDevice, new ResultCallback() {
            @Override
            public void a(int code, String msg) {
                log("disConnect result code:" + code + " msg:" + msg);
                result.success(code == 0);
            }
        });
    }

    private void disconnect(MethodCall methodCall, MethodChannel.Result result) {
        if (!methodCall.hasArgument("address")) {
            result.success(false);
            return;
        }
        String address = methodCall.argument("address");
        if (TextUtils.isEmpty(address)) {
            result.success(false);
            return;
        }
        log("disConnect start:" + address);
        // Unlike connect, this reads only the in-memory map, so for a device not seen this session
        // null is handed to disconnectDevice.
        QNBleDevice qnBleDevice = devices.get(address);
        disconnectDevice(qnBleDevice, result);
    }

    /**
     * Flattens item data into a map by item type: 1 weight, 2 bmi, 3 bodyFatRate, 7 muscleMass;
     * other types are only logged. A repeated type overwrites the earlier value, and null data or
     * a null list gives an empty map.
     */
    private HashMap<String, Object> parseScaleData(QNScaleData qnScaleData) {
        HashMap<String, Object> map = new HashMap<>();
        if (qnScaleData == null) {
            return map;
        }
        List<QNScaleItemData> itemDataList = qnScaleData.b();
        if (itemDataList == null) {
            return map;
        }
        for (int i = 0; i < itemDataList.size(); i++) {
            QNScaleItemData qnScaleItemData = itemDataList.get(i);
            if (qnScaleItemData == null) {
                continue;
            }
            log("getDataFromQNScaleItemData item name:" + qnScaleItemData.a() + " type:" + qnScaleItemData.b() + " value:" + qnScaleItemData.c() + " valueType:" + qnScaleItemData.d());
            switch (qnScaleItemData.b()) {
                case 1:
                    // Types 1 to 3 store c() as it is returned, while type 7 stores a formatted
                    // String.
                    map.put("weight", qnScaleItemData.c());
                    break;
                case 2:
                    map.put("bmi", qnScaleItemData.c());
                    break;
                case 3:
                    map.put("bodyFatRate", qnScaleItemData.c());
                    break;
                case 7:
                    // muscle mass = weight * muscle rate percentage
                    try {
                        // For d() 60.0 and c() 40.5 this gives 24.3, formatted as "24.30"; the
                        // pattern requires no integer digit, so 0.5 would become ".50".
                        double muscleMass = (qnScaleData.d() * qnScaleItemData.c()) / 100.0;
                        DecimalFormat decimalFormat = new DecimalFormat("#.00");
                        String dataValueStr = decimalFormat.format(muscleMass);
                        map.put("muscleMass", dataValueStr);
                    } catch (Throwable th) {
                        th.printStackTrace();
                        log("getDataFromQNScaleItemData type 7 error " + th.toString());
                    }
                    break;
            }
        }
        return map;
    }
}
