/*
 * Bridges a Flutter method channel named "inbody" to the Android Bluetooth stack and to the
 * BleManager singleton. Dart calls arrive in onMethodCall, which hands them to checks, Bluetooth
 * enabling, permission requests through SchemeManager, and device scan, connect and removal.
 * BleManager events come back through sdkListener and callBackToDart, which posts a flat map to
 * Dart on the UI thread. callBackToDart also records the first scanned device by address, so that
 * selectedDevice can connect to it later. onAttachedToEngine has to run before activity
 * attachment, because it sets the messenger, registry and context that the view factory and the
 * Bluetooth receiver use.
 */
package inbody.plugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.calretix.inbodyanp.IB_ANP_NotificationMonitorService;
import com.calretix.inbodysdk.IB_BTDeviceInfo;

import app.ble.BleManager;
import inbody.view.InBodyViewFactory;

import app.scheme2.SchemeCallback;
import app.scheme2.SchemeManager;
import app.scheme2.SchemeRequest;
import app.scheme2.SchemeResponse;

import kotlin.Unit;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InBodyPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Requested as one batch by checkPermission, which writes them into the scheme URI in this
     * order.
     */
    public static String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,};
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    public MethodChannel channel;
    public BinaryMessenger messenger;
    public PlatformViewRegistry platformViewRegistry;
    public Context context;
    public Activity activity;
    /**
     * Set only after initSDK gets through startMeasurement without throwing, and never reset here,
     * so the SDK is set up at most once per plugin instance.
     */
    public boolean initialized;
    public BluetoothManager bluetoothManager;
    public boolean receiverRegistered;//广播注册标志,开关蓝牙时候,接收蓝牙状态变化
    public MethodChannel.Result pendingResult;//openBluetooth 方法的待会回调
    /**
     * Keyed by the address string that is sent to Dart as deviceAddress. It is filled by
     * callBackToDart, read by selectedDevice, and emptied each time the plugin attaches to an
     * engine.
     */
    public HashMap<String, BluetoothDevice> scannedDevices = new HashMap<>();

    //SDK 回调
    public BleManager.EventListener sdkListener = new BleManager.EventListener() {
        @Override
        public void onEvent18(JSONObject jsonObject) {

        }

        @Override
        public void onEvent19(JSONObject jsonObject) {
        }

        @Override
        public void onDataReceived(JSONObject jsonObject) {

        }

        @Override
        public void onEvent21(JSONObject jsonObject) {
        }

        @Override
        public void onDeviceFound(JSONObject jsonObject) {

        }


        @Override
        public void onConnecting(JSONObject jsonObject) {
        }

        @Override
        public void onConnected(JSONObject jsonObject) {
        }

        @Override
        public void onDisconnected(JSONObject jsonObject) {

        }

        @Override
        public void onDeviceFound2(JSONObject jsonObject) {

        }

        @Override
        public void onConfigured(JSONObject jsonObject) {

        }

        @Override
        public void onEvent6(JSONObject jsonObject) {}

        // Only onEvent4, onRemoveDevice, onError, onConnectSuccess and onDescriptorWrite forward
        // to Dart, each under its own callback name; the listener's other events send nothing to
        // Dart.
        @Override
        public void onEvent4(JSONObject jsonObject) {
            callBackToDart("connectDisconnect_cb", jsonObject);
        }

        @Override
        public void onRemoveDevice(JSONObject jsonObject) {
            callBackToDart("removeDevice_cb", jsonObject);
        }

        @Override
        public void onEvent8(JSONObject jsonObject) {

        }

        @Override
        public void onError(JSONObject jsonObject) {
            //选择设备
            callBackToDart("selectedDevice_cb", jsonObject);
        }

        @Override
        public void onConnectSuccess(JSONObject jsonObject) {
            callBackToDart("setInBodyH20_cb", jsonObject);
        }

        @Override
        public void onDescriptorWrite(JSONObject jsonObject) {
            //初始化SDK
            callBackToDart("initSDK_cb", jsonObject);
            // Runs after initSDK_cb has been queued, so Dart hears about the SDK setup before the
            // notification settings screen may open.
            requestNotificationAccess();
        }

        @Override
        public void onEvent15(JSONObject jsonObject) {
        }

        @Override
        public void onEvent25(JSONObject jsonObject) {

        }

        @Override
        public void onConnectFail(JSONObject jsonObject) {

        }

        @Override
        public void onDeviceBonded(JSONObject jsonObject) {

        }

        @Override
        public void onEvent(JSONObject jsonObject) {

        }

        @Override
        public void onCharacteristicRead(JSONObject jsonObject) {

        }

        @Override
        public void onCharacteristicWrite(JSONObject jsonObject) {

        }

    };

    //监听系统蓝牙开关状态变化
    public final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra yields ERROR, which matches neither branch. Transitional
                    // states such as STATE_TURNING_ON are also ignored, so pendingResult keeps
                    // waiting until the radio settles on on or off.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    //已开启
                    if (state == BluetoothAdapter.STATE_ON) {
                        if (pendingResult != null) {
                            pendingResult.success(true);
                            // Cleared so that a later state change cannot answer the same Result a
                            // second time, which the Flutter channel rejects.
                            pendingResult = null;
                        }
                        //已关闭
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        if (pendingResult != null) {
                            pendingResult.success(false);
                            pendingResult = null;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 系统蓝牙状态 回调
     */
    public static IntentFilter createStateFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }


    public InBodyPlugin() {
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // These engine-scoped handles are captured here because onAttachedToActivity builds the
        // view factory from the messenger, the registry and the context.
        messenger = flutterPluginBinding.getBinaryMessenger();
        platformViewRegistry = flutterPluginBinding.getPlatformViewRegistry();
        channel = new MethodChannel(messenger, "inbody");
        channel.setMethodCallHandler(this);
        context = flutterPluginBinding.getApplicationContext();
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        scannedDevices.clear();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        String method = call.method;
        // An empty or null method name is answered as not implemented before any string comparison
        // runs.
        if (TextUtils.isEmpty(method)) {
            //未实现
            result.notImplemented();
            return;
        }
        // The Bluetooth, permission and platform-version names must match exactly, while
        // connectDisconnectDevice, selectedDevice, getState and removeDevice match in any letter
        // case.
        if (method.equals("checkBluetoothIsOpen")) {
            //检查蓝牙
            checkBluetoothIsOpen(result);
        } else if (method.equals("openBluetooth")) {
            //打开蓝牙
            openBluetooth(result);
        } else if (method.equals("checkPermission")) {
            //检查运行时权限
            checkPermission(result);
            //连接断开设备
        } else if (method.equalsIgnoreCase("connectDisconnectDevice")) {
            connectDisconnectDevice(call, result);
            //选择设备
        } else if (method.equalsIgnoreCase("selectedDevice")) {
            selectedDevice(call, result);
            //获取状态
        } else if (method.equalsIgnoreCase("getState")) {
            // Returns the BleManager state integer unchanged; connectDisconnectDevice decides
            // whether to act based on these same values.
            int state = BleManager.getInstance().getState();
            result.success(state);
        } else if (method.equalsIgnoreCase("removeDevice")) {
            //清除配对设备
            BleManager.getInstance().removePreviousDevice();
            result.success(true);
        } else if (method.equals("getPlatformVersion")) {
            result.success("Android " + android.os.Build.VERSION.RELEASE);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        // Only context is released here; bluetoothManager and activity keep their references.
        context = null;
    }


    //region   Activity/AppCompatActivity 的 生命周期 调用
    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
        activity = activityPluginBinding.getActivity();
        // The view type's name is the plugin's channel name.
        platformViewRegistry.registerViewFactory("inbody", new InBodyViewFactory(messenger, context, activity, activityPluginBinding));
        // Prevents bluetoothStateReceiver from being registered twice when an activity attaches
        // again.
        if (receiverRegistered) {
            return;
        }
        try {
            // The receiver is registered on the activity, so openBluetooth can only receive its
            // answer while an activity is attached.
            activity.registerReceiver(bluetoothStateReceiver, createStateFilter());
            receiverRegistered = true;
        } catch (Throwable throwable) {
            // A failed registration leaves receiverRegistered false, so the next attach tries
            // again.
            logMessage("registerReceiver error:" + throwable.toString());
        }
    }

    @Override
    public void onDetachedFromActivity() {
        if (!receiverRegistered) {
            return;
        }
        try {
            // The flag is cleared only on success; if unregistering throws, the flag stays true
            // and a later attach skips registration.
            activity.unregisterReceiver(bluetoothStateReceiver);
            receiverRegistered = false;
        } catch (Throwable throwable) {
            logMessage("onDetachedFromActivity error:" + throwable.toString());
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding activityPluginBinding) {
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }
    //endregion


    public final void checkBluetoothIsOpen(MethodChannel.Result result) {
        logMessage("checkBluetoothIsOpen start");
        // Devices without a Bluetooth service or adapter report false instead of an error, so Dart
        // sees the same answer as for a switched-off radio.
        if (bluetoothManager == null) {
            result.success(false);
            logMessage("checkBluetoothIsOpen failed bluetoothManager null");
            return;
        }
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter == null) {
            result.success(false);
            logMessage("checkBluetoothIsOpen failed BluetoothAdapter null");
            return;
        }
        boolean enabled = adapter.isEnabled();
        result.success(enabled);
        logMessage("checkBluetoothIsOpen end enabled:" + enabled);
    }

    //打开蓝牙
    public final void openBluetooth(MethodChannel.Result result) {
        logMessage("openBluetooth start");
        if (bluetoothManager == null) {
            result.success(false);
            logMessage("openBluetooth failed bluetoothManager null");
            return;
        }
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter == null) {
            result.success(false);
            logMessage("openBluetooth failed BluetoothAdapter null");
            return;
        }
        // Already on: no state change will be broadcast, so it is answered at once.
        if (adapter.isEnabled()) {
            result.success(true);
            return;
        }
        //开始开启
        if (!adapter.enable()) {
            result.success(false);
            return;
        }
        // enable() does not wait for the radio. bluetoothStateReceiver answers this Result on
        // STATE_ON (true) or STATE_OFF (false). A request still waiting is answered with this one.
        final Result earlier = pendingResult;
        // Example: call A is waiting when call B arrives, so pendingResult becomes a wrapper over
        // A and B, and a single STATE_ON broadcast sends true to both. A third call C wraps that
        // wrapper, and all three are answered in arrival order.
        pendingResult = earlier == null ? result : new Result() {
            @Override public void success(Object o) { earlier.success(o); result.success(o); }
            @Override public void error(String c, String m, Object d) { earlier.error(c, m, d); result.error(c, m, d); }
            @Override public void notImplemented() { earlier.notImplemented(); result.notImplemented(); }
        };
        logMessage("openBluetooth success 等待回调");
    }

    public final void checkPermission(MethodChannel.Result result) {
        // The builder lambda fills in the URI, context and callback, and must return Unit.INSTANCE
        // to fit the builder's signature.
        SchemeRequest request = SchemeRequest.build(builder -> {
            JSONObject jObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            try {
                for (int i = 0; i < permissions.length; i++) {
                    jsonArray.put(permissions[i]);
                }
                jObject.put("value", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The three permission names travel as a JSON object under "value" inside the params
            // query parameter, inserted exactly as toString produces it.
            Uri uri = Uri.parse("mnyl://permission/open?params=" + jObject.toString());
            builder.setUri(uri);
            builder.setContext(this.context);

            builder.setCallback(new SchemeCallback() {
                @Override
                public void onSuccess(SchemeResponse response) {
                    // 读取回调参数信息
                    Map<String, Object> data = response.getData();
                    if (data.size() > 0) {
                        Object permissionResult = data.get("result");
                        // Only an Integer 0 under "result" counts as granted and yields 0. A
                        // missing key, any other number, another type or an empty map yields -2,
                        // and so does onError.
                        if (permissionResult instanceof Integer && ((Integer) permissionResult) == 0) {
                            result.success(0);
                            return;
                        }
                    }
                    result.success(-2);
                }

                @Override
                public void onError(String s) {
                    result.success(-2);
                }
            });
            return Unit.INSTANCE;
        });
        SchemeManager.getInstance().process(request);
    }


    //region 初始化SDK
    public final void initSDK(String deviceName) {
        // Returns at once after one successful setup, which lets connectDisconnectDevice call it
        // on every request.
        if (initialized) {
            return;
        }
        try {
            logMessage("initSDK start deviceName:" + deviceName);
            BleManager.getInstance().setListener(sdkListener);
            BleManager.getInstance().startMeasurement(176, 80, 51, "F", deviceName, true, context);
            logMessage("initSDK end");
            // Set only after the call succeeds: if it throws, the flag stays false and the next
            // request tries the setup again.
            initialized = true;
        } catch (Throwable throwable) {
            logMessage("initSDK end Throwable" + throwable.toString());
        }
    }
    //endregion

    //region 连接断开设备
    public final void connectDisconnectDevice(MethodCall call, Result result) {
        // Sets up the SDK on first use, with the same fixed device name that callBackToDart
        // reports as deviceName.
        initSDK("InBodyH20");
        // The state is read once, before the checks. Each action below is skipped in its listed
        // states, and unknown actions are skipped too; a skipped request is answered false.
        int state = BleManager.getInstance().getState();
        logMessage("connectDisconnectDevice start state:" + state);
        try {
            String action = "";
            // A missing or non-string action leaves the empty default, and the request is answered
            // false.
            if (call.hasArgument("action")) {
                Object obj = call.argument("action");
                if (obj instanceof String) {
                    action = (String) obj;
                }
            }
            if (TextUtils.isEmpty(action)) {
                result.success(false);
                return;
            }
            logMessage("connectDisconnectDevice start action:" + action);
            if ("startScan".equalsIgnoreCase(action)) {
                //开启扫描
                if (state == 2 || state == 3) {
                    logMessage("connectDisconnectDevice end by action = startScan, state:" + state);
                    result.success(false);
                    return;
                }
            } else if ("stopScan".equalsIgnoreCase(action)) {
                //停止扫描
                if (state == 2 || state == 3 || state == 0) {
                    logMessage("connectDisconnectDevice end by action = stopScan, state:" + state);
                    result.success(false);
                    return;
                }
            } else if ("disConnect".equalsIgnoreCase(action)) {
                //断开连接
                if (state == 0 || state == 7 || state == 4) {
                    logMessage("connectDisconnectDevice end by action = disConnect, state:" + state);
                    result.success(false);
                    return;
                }
            } else {
                logMessage("connectDisconnectDevice end by action = " + action + ", state:" + state);
                result.success(false);
                return;
            }
            // Every action that passes its check ends in this same call and a true answer.
            BleManager.getInstance().startScan(true);
            logMessage("connectDisconnectDevice end");
            result.success(true);
        } catch (Throwable throwable) {
            logMessage("connectDisconnectDevice end Throwable" + throwable.toString());
            result.success(false);
        }
    }
    //endregion

    //region 选择设备
    public final void selectedDevice(MethodCall call, Result result) {
        try {
            logMessage("selectedDevice start");
            if (!call.hasArgument("device")) {
                result.success(false);
                return;
            }
            // A non-string device argument throws ClassCastException here, and the catch turns it
            // into false.
            String deviceAddress = (String) call.argument("device");
            if (TextUtils.isEmpty(deviceAddress)) {
                result.success(false);
                return;
            }
            logMessage("selectedDevice device:" + deviceAddress + " state:" + BleManager.getInstance().getState());
            // Only addresses already reported to Dart through callBackToDart are known. An address
            // never seen in a ScannedList is answered false, and so is one recorded before the
            // plugin attached to a new engine.
            BluetoothDevice device = scannedDevices.get(deviceAddress);
            if (device == null) {
                result.success(false);
                return;
            }
            BleManager.getInstance().connectBluetooth(device);
            logMessage("selectedDevice end device:" + deviceAddress);
            result.success(true);
        } catch (Throwable throwable) {
            logMessage("selectedDevice end Throwable" + throwable.toString());
            result.success(false);
        }
    }
    //endregion


    //region 给Flutter 的 回调方法

    public final void callBackToDart(final String name, JSONObject object) {
        // Without an activity there is no UI thread to post to, so the event is logged and
        // dropped.
        if (activity == null) {
            logMessage("callBackToDart failed name:" + name + " param: " + (object == null ? "NULL" : object.toString()));
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        try {
            params.put("deviceName", "InBodyH20");
            params.put("time", System.currentTimeMillis());
            // optInt returns 0 for a missing key and optString returns an empty string. A null
            // object makes this first lookup throw; the outer catch then logs it, and the map
            // still goes out holding only deviceName and time.
            params.put("bleStatus", object.optInt("BleState"));
            params.put("errorCode", object.optInt("ErrorCode"));
            params.put("jsonData", object.optString("JsonData"));
            String deviceAddress = "";
            try {
                // Only the first ScannedList entry is used. An absent key gives null and is
                // skipped, while an empty list, a value that is not an ArrayList, or an entry of
                // another type throws into the inner catch, leaving deviceAddress empty.
                ArrayList scannedList = (ArrayList) object.opt("ScannedList");
                if (scannedList != null && scannedList.get(0) != null && ((IB_BTDeviceInfo) scannedList.get(0)).getDevice() != null) {
                    BluetoothDevice device = ((IB_BTDeviceInfo) scannedList.get(0)).getDevice();
                    deviceAddress = device.getAddress();
                    // Recording the device here is what lets a later selectedDevice call with this
                    // address connect to it.
                    scannedDevices.put(deviceAddress, device);
                }
            } catch (Exception e) {
                //ScannedList 缺失或格式不符时忽略
            }
            params.put("deviceAddress", deviceAddress);
        } catch (Throwable ex) {
            logMessage("callBackToDart parse json error " + ex.toString());
        }
        logMessage("callBackToDart name:" + name + " jsonObject:" + params.toString());

        // Flutter requires invokeMethod to be called on the platform main thread, so the send is
        // posted to the activity's UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (channel == null) {
                    return;
                }
                channel.invokeMethod(name, params);
            }
        });
    }

    //endregion

    //region 开启通知访问权限
    public final void requestNotificationAccess() {
        boolean enabledNotification = false;
        try {
            // If the check throws, access counts as not enabled, so the settings screen is still
            // offered.
            enabledNotification = BleManager.getInstance().isNotificationAccessEnabled();
        } catch (Throwable throwable) {
            logMessage("openNotification end Throwable" + throwable.toString());
        }
        if (enabledNotification) {
            // When access is already granted, the method returns before the monitor service is
            // started.
            return;
        }
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            } else {
                intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            }
            // This needs an attached activity. If opening settings fails, the error is printed and
            // the service start below still runs.
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.startService(new Intent(context, IB_ANP_NotificationMonitorService.class));
    }
    //endregion

    public void logMessage(String message) {
        android.util.Log.i("flutter", "InBody plugin " + message);
    }
}
