/*
 * Bridges the Flutter method channel "heying" to a Bluetooth device SDK: onMethodCall dispatches
 * Dart requests for permissions, Bluetooth power, scanning, connecting and sport-record sync, and
 * answers through the given Result. SDK events come back through the listeners registered in
 * initBle and through sdkCallback, which update the shared fields connected, syncing and
 * realTimeHeartRate and push events to Dart with sendToDart. Device commands go out as delayed
 * messages on a main-looper Handler, and handleMessage passes them to deviceController. A sync
 * flows from startSportDataSync to a delayed MSG_SYNC_SPORTS_DATA, then to record-count callbacks
 * in sdkCallback, and ends in loadSportsFromDb, which sends the stored records to Dart.
 */
package app.plugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.yc.pedometer.sdk.BluetoothLeService;

import app.scheme2.SchemeCallback;
import app.scheme2.SchemeManager;
import app.scheme2.SchemeRequest;
import app.scheme2.SchemeResponse;

import e.s.a.a.i_2;
import e.s.a.a.n;
import e.s.a.b.l_2;
import e.s.a.c.a_2;
import e.s.a.c.d_2;
import e.s.a.c.f_2;
import e.s.a.c.o;
import e.s.a.c.p;
import e.s.a.c.r;

import kotlin.Unit;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HeyingPlugin
 */
public class HeyingPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, Handler.Callback {
    public Context context;
    public MethodChannel channel;
    /**
     * Bound to the main looper with this plugin as its callback, so posted runnables and delayed
     * messages both run on the main thread and every message reaches handleMessage.
     */
    public Handler handler;
    public Activity activity;

    /**
     * Private store named heying; the only key read or written here is sp_key_sync_time, the time
     * of the last started sync.
     */
    public SharedPreferences preferences;

    /**
     * Built from the application context in onAttachedToEngine; handleMessage sends every queued
     * device command through it.
     */
    public r deviceController;
    /**
     * Queried by loadSportsFromDb for the records that a sync stored.
     */
    public p sportsDao;
    /**
     * Set when the service reports status 39; sdkCallback and the calibration listener are
     * attached to it at that point.
     */
    public BluetoothLeService bleService;
    public BluetoothManager bluetoothManager;
    public a_2 sdkManager;

    /**
     * Set by sdkCallback on statuses 20 and 19; startSportDataSync refuses to start while it is
     * false, and getConnectStatus reports it.
     */
    public boolean connected;//是否连接
    public boolean initialized;
    /**
     * Latest reading cached by onRateChange and returned by getRealTimeHr; it stays 0 until the
     * first reading arrives.
     */
    public int realTimeHeartRate;
    public float distance;
    /**
     * Milliseconds of the last started sync; 0 means unknown, and then startSportDataSync falls
     * back to the stored value and after that to a fixed start stamp.
     */
    public long lastSyncTime = 0;
    public boolean syncing = false;
    /**
     * Milliseconds; loadSportsFromDb formats it as yyyyMMddHHmmss for the query, and syncSportData
     * changes it only when the argument arrives as a Long.
     */
    public long sportStartTime = 0;//同步后从数据库查询数据的起始时间
    /**
     * Passed to sportsDao.e as the mode for the record query; syncSportData changes it only when
     * the argument arrives as an Integer.
     */
    public int sportsMode = 0;

    //广播注册支持
    public MethodChannel.Result pendingResult;
    /**
     * Stops the receiver from being registered twice, or unregistered when it was never
     * registered.
     */
    public boolean receiverRegistered;
    /**
     * Only adapter power-state broadcasts reach bluetoothStateReceiver.
     */
    public static IntentFilter getBluetoothStateFilter() {
        final IntentFilter f = new IntentFilter();
        f.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return f;
    }

    public HeyingPlugin() {
    }


    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // Dart calls on this channel reach onMethodCall, and sendToDart pushes events back over
        // the same channel.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "heying");
        context = flutterPluginBinding.getApplicationContext();
        handler = new Handler(Looper.getMainLooper(), this);
        preferences = context.getSharedPreferences("heying", Context.MODE_PRIVATE);
        deviceController = r.u(context);
        sportsDao = p.b(context.getApplicationContext());
        channel.setMethodCallHandler(this);

        // May be null; openBluetooth checks for that before using it.
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Runs after context is set, because the SDK objects and listeners are created from it.
        initBle();
    }

    /**
     * Sent as one JSON array to the permission scheme in requestPermissions; the reply is a single
     * result for the whole set, not one per permission.
     */
    public String[] permissions = new String[]{
            android.Manifest.permission.BLUETOOTH,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Fills a scheme request builder: the permission list goes into the URI's params query as
     * {"value":[...]}, and the callback maps the reply onto the Dart result. It returns Unit so
     * that it can serve as the builder lambda in checkPermission.
     */
    private Unit requestPermissions(final MethodChannel.Result result, SchemeRequest.Builder builder) {
        final JSONObject params = new JSONObject();
        final JSONArray permissionArray = new JSONArray();
        try {
            for (int i = 0; i < permissions.length; i++) {
                permissionArray.put(permissions[i]);
            }
            params.put("value", permissionArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        builder.setUri(Uri.parse("mnyl://permission/open?params=" + params.toString()));
        builder.setContext(context);
        builder.setCallback(new SchemeCallback() {
            @Override
            public void onSuccess(SchemeResponse response) {
                Object permissionResult;
                Map<String, Object> data = response.getData();
                // Reply mapping: a result entry equal to Integer 0 gives 0; an empty map, a
                // missing or non-Integer result, any other number, or onError all give -2.
                if (data.size() > 0) {
                    permissionResult = data.get("result");
                    if (permissionResult instanceof Integer) {
                        boolean granted = ((Integer) permissionResult).intValue() == 0;
                        result.success(granted ? 0 : -2);
                    } else {
                        result.success(-2);
                    }
                } else {
                    result.success(-2);
                }
            }

            @Override
            public void onError(String errorCode) {
                result.success(-2);
            }
        });

        return Unit.INSTANCE;
    }

    /**
     * The Dart result is answered only from the scheme callback set up in requestPermissions.
     */
    public void checkPermission(MethodCall call, @NonNull MethodChannel.Result result) {
        SchemeRequest request = SchemeRequest.build(builder -> requestPermissions(result, builder));
        SchemeManager.getInstance().process(request);
    }


    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // The receiver is registered on this activity, so onDetachedFromActivity unregisters it
        // from the same one; receiverRegistered stops repeated attaches from registering it again.
        activity = binding.getActivity();
        if (receiverRegistered) {
            return;
        }
        try {
            activity.registerReceiver(bluetoothStateReceiver, getBluetoothStateFilter());

            receiverRegistered = true;
        } catch (Throwable e) {
            // A failed registration leaves receiverRegistered false, so the next attach tries
            // again.
            log("registerReceiver error:" + e.toString());
        }
    }

    @Override
    public void onDetachedFromActivity() {
        if (!receiverRegistered) {
            return;
        }

        try {
            activity.unregisterReceiver(bluetoothStateReceiver);
            // The flag is cleared only after a successful unregister, so a failed attempt is tried
            // again on the next detach.
            receiverRegistered = false;
        } catch (Throwable e) {
            log("onDetachedFromActivity error:" + e.toString());
        }
    }

    /**
     * Answers the pending openBluetooth result once the adapter settles: STATE_ON gives true and
     * STATE_OFF gives false. The turning-on and turning-off states are ignored, so the wait
     * continues. pendingResult is cleared after each answer, so each Result is answered once.
     */
    public final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON) {
                        if (pendingResult != null) {
                            pendingResult.success(true);
                            pendingResult = null;
                        }
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        if (pendingResult != null) {
                            pendingResult.success(false);
                            pendingResult = null;
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        final String name = call.method;
        // A null or empty method name is answered with an empty string rather than notImplemented.
        if (TextUtils.isEmpty(name)) {
            result.success("");
            return;
        }

        log("onMethodCall name:" + name);
        // Every branch answers result at once, except checkPermission and openBluetooth, which may
        // answer later from a callback or from the receiver.
        switch (name) {
            case "checkPermission":
                checkPermission(call, result);
                break;
            case "checkBluetoothIsOpen":
                result.success(getSdk().i());
                break;
            case "openBluetooth":
                openBluetooth(result);
                break;
            case "getPlatformVersion":
                result.success("Android " + Build.VERSION.RELEASE);
                break;
            case "isSupport":
                result.success(getSdk().j());
                break;
            case "startScan":
                startBleScan();
                result.success(null);
                break;
            case "stopScan":
                stopBleScan();
                result.success(null);
                break;
            case "connect":
                connect(call, result);
                break;
            case "disConnect":
                // Removes the stored sync time, so a later startSportDataSync that finds
                // lastSyncTime at 0 also finds nothing stored.
                preferences.edit().remove("sp_key_sync_time").apply();
                getSdk().f();
                result.success(null);
                break;
            case "syncSportData":
                syncSportData(call, result);
                break;
            case "getRealTimeHr":
                // Returns the last value cached by onRateChange, not a fresh measurement.
                result.success(realTimeHeartRate);
                break;
            case "getConnectStatus":
                result.success(connected);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Wraps one value in a single-key map, the shape Dart receives for connectStatus and
     * syncDataCallBack.
     */
    public final HashMap<String, Object> buildResultMap(String name, Object data) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(name, data);
        return params;
    }

    /**
     * Posting to the main-looper handler makes invokeMethod run on the platform thread, which
     * Flutter requires, whatever thread calls sendToDart.
     */
    public final void sendToDart(final String methodName, final HashMap<String, Object> params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                log("callBackToDart methodName:" + methodName + " params:" + params.toString());
                if (channel != null) {
                    channel.invokeMethod(methodName, params);
                }
            }
        });
    }

    /**
     * Scan hits come back through onScanResult, which initBle registers.
     */
    public final void startBleScan() {
        getSdk().m();
    }

    public final void stopBleScan() {
        getSdk().n();
    }

    /**
     * Connects only when address is a String. The reply is always null and does not mean the link
     * is up; that is reported later as connectStatus.
     */
    public final void connect(@NonNull MethodCall call, @NonNull Result result) {
        if (call.hasArgument("address")) {
            final Object address = call.argument("address");
            if (address instanceof String) {
                getSdk().e((String) address);
                log("connect success address:" + address);
            }

        }
        result.success(null);
    }

    /**
     * Replies false when the manager or the adapter is missing or when enable() refuses, and true
     * when Bluetooth is already on; otherwise the reply waits for bluetoothStateReceiver.
     */
    public final void openBluetooth(Result result) {
        if (bluetoothManager == null) {
            result.success(false);
            log("openBluetooth failed bluetoothManager null");
            return;
        }

        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            result.success(false);
            log("openBluetooth failed BluetoothAdapter null");
            return;
        }

        // Already on: no state change will be broadcast, so it is answered at once.
        if (bluetoothAdapter.isEnabled()) {
            result.success(true);
            return;
        }
        // Enables Bluetooth; the result is answered by the state-change receiver.
        if (!bluetoothAdapter.enable()) {
            result.success(false);
            return;
        }
        // Answered later by bluetoothStateReceiver once the adapter reaches STATE_ON or STATE_OFF.
        // A request still waiting is answered with this one.
        final Result earlier = pendingResult;
        pendingResult = earlier == null ? result : new Result() {
            @Override public void success(Object o) { earlier.success(o); result.success(o); }
            @Override public void error(String c, String m, Object d) { earlier.error(c, m, d); result.error(c, m, d); }
            @Override public void notImplemented() { earlier.notImplemented(); result.notImplemented(); }
        };
        log("openBluetooth success 等待回调");
    }

    /**
     * Creates the SDK object from the application context on first use and caches it, so every
     * caller in this plugin shares one instance.
     */
    public a_2 getSdk() {
        if (sdkManager == null) {
            sdkManager = a_2.h(context.getApplicationContext());
        }
        return sdkManager;
    }

    /**
     * Reads the optional sportStartTime and sportsMode arguments and keeps the previous values
     * when they are absent or of another type. It replies with whether a sync was started; the
     * records themselves arrive later as syncDataCallBack.
     */
    public final void syncSportData(@NonNull MethodCall call, @NonNull Result result) {
        if (call.hasArgument("sportStartTime")) {
            final Object sportStartTimeArg = call.argument("sportStartTime");
            if (sportStartTimeArg instanceof Long) {
                sportStartTime = Long.parseLong(sportStartTimeArg.toString());
            }

        }
        if (call.hasArgument("sportsMode")) {
            final Object sportsModeArgs = call.argument("sportsMode");
            if (sportsModeArgs instanceof Integer) {
                sportsMode = Integer.parseInt(sportsModeArgs.toString());
            }
        }

        result.success(startSportDataSync());
    }

    public final boolean startSportDataSync() {

        // One sync at a time: syncing is cleared in loadSportsFromDb, after the device has reported
        // its records, or when the band disconnects.
        if (syncing) {
            log("syncData failed by isSyncing true");
            return false;
        }
        if (!connected) {
            log("syncData failed by isConnected false");
            return false;
        }

        // The support check runs before syncing is set, so a refusal leaves no sync marked as
        // running.
        final int type = 1;
        if (!e.s.a.e.n.h(context, type)) {
            log("syncData failed by IS_SUPPORT_MULTIPLE_SPORTS_MODES_HEART_RATE false");
            return false;
        }
        syncing = true;

        log("syncSportData lastSyncTime:" + lastSyncTime);
        // Fallback order: the in-memory value first, then the stored preference, then the fixed
        // stamp below.
        if (lastSyncTime == 0) {
            lastSyncTime = preferences.getLong("sp_key_sync_time", 0);
        }
        if (lastSyncTime == 0) {
            // 从20220101开始查找
            sendDelayedMessage(MSG_SYNC_SPORTS_DATA, "202201010101");
            log("syncSportData syncAllSportsModeData()");
        } else {
            // 从上次同步时间开始
            final String calendar = new SimpleDateFormat("yyyyMMddHHmm", Locale.CHINA).format(new Date(lastSyncTime));
            log("syncSportData syncMultipleSportsModes calendar:" + calendar);
            // The device command is sent 500 ms later from handleMessage, not here.
            sendDelayedMessage(MSG_SYNC_SPORTS_DATA, calendar);
        }

        // The new sync time is taken when the request goes out, not when the records arrive, so
        // the next sync starts from this moment.
        lastSyncTime = System.currentTimeMillis();
        preferences.edit()
                .putLong("sp_key_sync_time", lastSyncTime)
                .apply();
        return true;
    }

    /**
     * Ends the running sync and queries sportsDao with sportsMode and sportStartTime formatted as
     * yyyyMMddHHmmss. It sends each record as a map of sportTime, sportStartTime, sportEndTime,
     * sportMode, distance and avgHr under the data key of syncDataCallBack. An empty query still
     * sends an empty list. sdkCallback calls it once the count of pending records reaches zero.
     */
    public final void loadSportsFromDb() {
        syncing = false;
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        final String calendar = format.format(new Date(sportStartTime));
        final List<HashMap<String, Object>> list = new ArrayList<>();

        log("getDataFromDB sportsModes" + sportsMode + " calendar" + calendar);
        List<n> sports = sportsDao.e(sportsMode, calendar);
        log("getDataFromDB list:" + sports.size());
        for (n sport : sports) {
            final int sportMode = sport.m();
            log("getDataFromDB SportsModes =" + sportMode + ",BleTimeInterval = " + sport.k());
            final HashMap<String, Object> params = new HashMap<>();
            final int step = sport.j(); // 步数
            final int calorie = sport.g(); // 卡路里
            final float dis = sport.i(); // 距离

            log("syncData 步数=" + step + ",卡路里=" + calorie + ",距离=" + dis);
            final String endTime = sport.o();
            final String startTime = sport.q();
            try {
                // Start and end are parsed with the same yyyyMMddHHmmss pattern; if either fails,
                // the three time keys are left out of that record's map.
                final Date end = format.parse(endTime);
                final Date start = format.parse(startTime);
                //以分为单位
                int sportTime = (int) ((end.getTime() - start.getTime()) / 1000L / 60L);
                params.put("sportTime", sportTime + "");
                params.put("sportStartTime", start.getTime());
                params.put("sportEndTime", end.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            params.put("sportMode", SportModeNames.getSportName(sportMode)); // 运动名称

            // dis is multiplied by 1000 and truncated, so 2.5 becomes 2500 and 0.0009 becomes 0.
            final int distance = (int) (dis * 1000);
            params.put("distance", distance);

            final int avgHr = sport.d(); // 平均心率
            params.put("avgHr", avgHr);

            list.add(params);
        }
        sendToDart("syncDataCallBack", buildResultMap("data", list));
    }

    private void onServiceStatus(int status) {
        // Only status 39, logged as BLE_SERVICE_START_OK, attaches sdkCallback and the calibration
        // listener to the service, which is fetched here rather than in initBle; other statuses
        // are only logged.
        if (status == 39) {
            log("OnServiceStatuslt ICallbackStatus.BLE_SERVICE_START_OK");
            bleService = getSdk().g();
            bleService.X0(sdkCallback);

            bleService.Z0(new l_2() {
                @Override
                public void a(int status) {
                    log("onTurnWristCalibrationStatus status:" + status);
                }
            });
        } else {
            log("OnServiceStatuslt i:" + status);
        }
    }

    private void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        final String name = device.getName();
        final String address = device.getAddress();
        // Only devices with a non-empty name that starts with the fixed prefix are sent to Dart as
        // deviceScanResult with their address and name; rssi and scanRecord are not forwarded.
        if (!TextUtils.isEmpty(name) && name.startsWith("UM68T")) {
            log("scan call back name:" + name + " address:" + address);
            final HashMap<String, Object> params = new HashMap<>();
            params.put("address", address);
            params.put("name", name);
            sendToDart("deviceScanResult", params);
        }
    }

    private void onDailyRateChange(int maxHeartRate, int minHeartRate, int averageHeartRate, boolean isRealTime) {
        log("onRateOf24HourChange averageHeartRateValue:" + averageHeartRate + " isRealTimeValue：" + isRealTime);
    }

    private void onRateChange(int rate, int mode) {
        log("onRateChange rate:" + rate);
        // Readings with mode 1 are skipped, so realTimeHeartRate keeps the last reading of any
        // other mode.
        if (mode != 1) {
            realTimeHeartRate = rate;
        }
    }

    /**
     * Marks itself initialized before the support check, so its body runs at most once, even on
     * devices that fail that check. When the check passes, it registers the service-status and
     * scan listeners on the SDK and the heart-rate and step listeners on d_2.y(context).
     */
    public final void initBle() {
        if (initialized) {
            log("init failed by isInit true");
            return;
        }
        initialized = true;
        if (!getSdk().j()) {
            log("init failed by isSupportBle4_0 false");
            return;
        }

        getSdk().l(status -> onServiceStatus(status));
        getSdk().k((device, rssi, scanRecord) -> onScanResult(device, rssi, scanRecord));
        d_2.y(context).T((maxHeartRate, minHeartRate, averageHeartRate, isRealTime) -> onDailyRateChange(maxHeartRate, minHeartRate, averageHeartRate, isRealTime));

        d_2.y(context).S((rate, mode) -> onRateChange(rate, mode));

        d_2.y(context).U(new o() {
            @Override
            public void a(e.s.a.a.o stepInfo) {
                final float distance = stepInfo.c();
                log("onStepChange distance:" + distance);
                // Stores into the plugin field, not into the local of the same name.
                HeyingPlugin.this.distance = distance;
            }
        });
    }

    /**
     * Connection statuses 20 and 19 update connected and notify Dart. Status 6 queues the language
     * command and status 78 queues the rate test, giving the order time sync, then language, then
     * rate test. The sport callbacks count pending records to decide when loadSportsFromDb runs,
     * and the other callbacks only log.
     */
    public f_2 sdkCallback = new f_2() {
        // Records still expected in the current sync: set by the count report (90) and decremented
        // for each record (88).
        private int sportTimes = 0;

        @Override
        public void g(boolean result, int status) {
            log("ICallback OnResult result:" + result + " status:" + status);
            switch (status) {
                case 175:
                    log("ICallback OnResult SYNC_STATUS_24_HOUR_RATE_OPEN");
                    break;
                case 176:
                    log("ICallback OnResult SYNC_STATUS_24_HOUR_RATE_CLOSE");
                    break;
                case 20:
                    log("ICallback OnResult CONNECTED_STATUS");
                    connected = true;
                    sendConnectStatus();
                    break;
                case 19:
                    log("ICallback OnResult DISCONNECT_STATUS");
                    connected = false;
                    // A sync cut off by the disconnect never reports its records, so it ends here.
                    syncing = false;
                    sendConnectStatus();
                    break;
                case 78:
                    log("ICallback OnResult BAND_LANGUAGE_SYNC_OK");
                    startRateTest();
                    break;
                case 79: {
                    log("ICallback OnResult RATE_TEST_START");
                }
                break;
                case 80: {
                    log("ICallback OnResult RATE_TEST_STOP");

                }
                break;
                case 6:
                    log("ICallback OnResult SYNC_TIME_OK");
                    sendSetLanguage();
                    break;
            }
        }

        @Override
        public void h(boolean result, int status, int sportStatus, int value, i_2 xModel) {
            log("ICallback OnResultHeartRateHeadset result:" + result + " status:" + status + " sportStatus:" + sportStatus + " values:" + value);
            switch (status) {
                case 102: {
                    //运动状态
                    log("心率耳机 运动状态 运动类型=" + value + ",运动状态=" + sportStatus);
                    break;
                }
                case 103: {
                    //时间间隔
                    log("心率耳机 时间间隔=" + value);
                    break;
                }
                case 104:
                    //运动数据 上报上来的实时数据
                    if (xModel != null) {
                        int sportMode = xModel.g();
                        int rateValue = xModel.f();
                        int calories = xModel.a();
                        int pace = xModel.e();
                        int stepCount = xModel.h();
                        int count = xModel.b();
                        float distance = xModel.c();
                        int durationTime = xModel.d();
                        log("心率耳机 上报上来的实时数据 回调 sportMode=" + sportMode + ",rateValue=" + rateValue + ",calories=" + calories + ",pace=" + pace + ",stepCount=" + stepCount + ",count=" + count + ",distance=" + distance + ",durationTime=" + durationTime);
                    }
                    break;
            }
        }

        @Override
        public void d(boolean isLocalOperation, int oadUpdateStatus, e.s.a.a.f_2 xModel) {
            log("ICallback OnResultCustomTestStatus b:" + isLocalOperation + " i:" + oadUpdateStatus);

        }

        @Override
        public void i(boolean isLocalOperation, int oadUpdateStatus, byte[] data) {
            log("ICallback OnDataResult result:" + isLocalOperation + " status:" + oadUpdateStatus + " data:" + Arrays.toString(data));

        }

        @Override
        public void a(boolean isLocalOperation, int sportOperation, int sportModes, int sportStatus, n multipleSportsModesModel) {
            log("ICallback OnResultSportsModes result:" + isLocalOperation + " status:" + sportOperation + " switchStatus:" + sportModes + " sportsModes:" + sportStatus);
            switch (sportOperation) {
                case 87: {
                    log("ICallback OnResultSportsModes INQUIRE_MULTIPLE_SPORTS_MODES");
                    break;
                }
                case 89: {
                    log("ICallback OnResultSportsModes MULTIPLE_SPORTS_MODES_REAL");
                    break;
                }
                case 90: {
                    // 待同步的运动记录数
                    sportTimes = sportStatus;
                    if (sportStatus == 0) {
                        log("sportTimes==0 sync success");
                        loadSportsFromDb();
                    }
                    break;
                }
                case 88: {
                    // 每收到一条运动记录计数减一
                    if (--sportTimes == 0) {
                        log("sportTimes==0 sync success");
                        loadSportsFromDb();
                    }
                    break;
                }
                case 86: {
                    log("ICallback OnResultSportsModes CONTROL_MULTIPLE_SPORTS_MODES");
                    break;
                }
            }
        }

        @Override
        public void j(boolean result, int leftRightHand, int dialType) {
            log("ICallback onControlDialCallback result:" + result + " leftRightHand:" + leftRightHand + " dialType:" + dialType);

        }

        @Override
        public void f(boolean result, int ibeaconSetOrGet, int ibeaconType, String data) {
            log("ICallback onIbeaconWriteCallback result:" + result + " ibeaconSetOrGet:" + ibeaconSetOrGet + " ibeaconType:" + ibeaconType + " data:" + data);

        }

        @Override
        public void e(int status) {
            log("ICallback onCharacteristicWriteCallback status:" + status);

        }

        @Override
        public void c(boolean result, int screenWidth, int screenHeight, int screenCount) {
            log("ICallback onQueryDialModeCallback result:" + result + " screenWith:" + screenWidth + " screenHeight:" + screenHeight + " screenCount:" + screenCount);

        }

        @Override
        public void b(boolean result, String calendar, int sportsTime, int timeType) {
            log("ICallback onSportsTimeCallback result:" + result + " calendar:" + calendar + " sportsTime:" + sportsTime + " timeType:" + timeType);

        }
    };

    /**
     * Sends {status: connected} to Dart as connectStatus after each connect or disconnect status.
     */
    public final void sendConnectStatus() {
        sendToDart("connectStatus", buildResultMap("status", connected));
    }

    public void startRateTest() {
        // handleMessage unboxes obj as an int, so the 2 must stay an Integer; it reaches
        // deviceController.K after 500 ms.
        sendDelayedMessage(MSG_RATE_TEST_COMMAND, 2);
    }

    /**
     * What codes for handler messages; sendDelayedMessage posts each of them with a 500 ms delay,
     * and handleMessage handles them.
     */
    private static final int MSG_SET_LANGUAGE = 1; // 设置语言
    private static final int MSG_SYNC_SPORTS_DATA = 2; // 同步运动数据
    private static final int MSG_RATE_TEST_COMMAND = 3; // 心率测试
    private static final int MSG_TURN_WRIST_CALIBRATION_COMMAND = 4;  // 翻腕校准

    public final void sendDelayedMessage(int what, Object obj) {
        // Message.obtain takes a pooled message aimed at handler, so obj travels with it to
        // handleMessage.
        final Message message = Message.obtain(handler, what, obj);
        handler.sendMessageDelayed(message, 500);
    }

    public final void sendSetLanguage() {
        sendDelayedMessage(MSG_SET_LANGUAGE, null);
    }

    /**
     * Runs on the main looper and maps each what code to one deviceController call.
     * MSG_SYNC_SPORTS_DATA needs a String obj and MSG_RATE_TEST_COMMAND an Integer, or the casts
     * throw. Returning false lets Handler fall through to its own handleMessage, which does
     * nothing on a plain Handler.
     */
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        int what = msg.what;
        switch (what) {
            case MSG_SET_LANGUAGE:
                log("handleMessage msg MSG_SET_LANGUAGE");
                deviceController.a0(1);
                break;
            case MSG_SYNC_SPORTS_DATA: {
                log("handleMessage msg MSG_SYNC_SPORTS_DATA");
                String calendar = (String) msg.obj;
                deviceController.c0(calendar); // 同步运动数据
                break;
            }
            case MSG_RATE_TEST_COMMAND: {
                log("handleMessage msg MSG_RATE_TEST_COMMAND");
                int testType = (int) msg.obj;  // 心率测试
                deviceController.K(testType);
                break;
            }
            case MSG_TURN_WRIST_CALIBRATION_COMMAND:
                log("handleMessage msg MSG_TURN_WRIST_CALIBRATION_COMMAND");
                deviceController.V();  // 翻腕校准
                break;
        }
        return false;
    }

    public void log(String msg) {
        Log.i("HEYING_plugin", msg);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

    }
}
