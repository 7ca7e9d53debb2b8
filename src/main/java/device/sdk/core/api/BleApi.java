/*
 * Singleton entry point that initializes a Bluetooth scale SDK from an encrypted authorization
 * file, then drives scanning, connection and data delivery. initSdk stores the app id and callback
 * and starts InitTask. InitTask reads the file through loadInitData, which passes it to
 * decodeFileData to decrypt and parse it. verifyPackageAndNotify then checks the app id and
 * package name, and when the file asks for an online check, fetchConfigFromServer refreshes it.
 * The static sdkInitialized flag set by that check gates scanning, user building, connecting,
 * disconnecting and the connection listener, while the static lastStatus holds the result that
 * many callbacks report. Listeners must be set first: startBleDeviceDiscovery needs
 * setBleDeviceDiscoveryListener, and connectDevice needs setDataListener and then feeds its
 * receivers the device and user.
 */
package device.sdk.core.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ble.sdk.internal.scan.ScanState;
import ble.sdk.internal.scan.ScanStateHolder;
import ble.sdk.internal.util.AthleteUtils;
import ble.sdk.internal.util.CacheStore;
import ble.sdk.internal.util.ContextAsyncTask;
import ble.sdk.internal.util.DateUtils;
import ble.sdk.internal.util.FileStore;
import ble.sdk.internal.util.InitFileConfig;
import ble.sdk.internal.util.InitFileParser;
import ble.sdk.internal.util.ServerClient;

import com.kitnew.ble.utils.EncryptUtils;
import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNExternalLogListener;
import com.dravanex.qnble.utils.QNExternalLogManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNBleKitchenDevice;
import com.qn.device.out.QNIndicateConfig;
import com.qn.device.out.QNUser;
import com.qn.device.out.QNWiFiConfig;
import com.qn.device.out.QNWspConfig;
import com.qn.device.out.DataEventReceiver;
import com.qn.device.out.ScaleEventReceiver;

import app.ble.receiver.BleEventReceiver;
import app.ble.receiver.BluetoothStateReceiver;
import app.ble.receiver.DeviceScanReceiver;

import device.sdk.core.model.InitFileData;
import device.sdk.core.constant.BleErrorCode;
import scale.sdk.core.constant.UserGoal;
import scale.sdk.core.constant.UserShape;
import device.sdk.core.listener.BleConnectionCallback;
import device.sdk.core.listener.BleDeviceDiscoveryListener;
import device.sdk.core.listener.ExternalLogCallback;
import device.sdk.core.listener.ResultCallback;
import device.sdk.core.listener.ScaleDataCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class BleApi {

    /**
     * Set to true only by verifyPackageAndNotify after a passing check, and reset to false at the
     * start of verifyPackageName and on a failed check. It is static, so it is shared with the
     * single instance held by InstanceHolder.
     */
    private static boolean sdkInitialized = false;
    /**
     * Last result code, overwritten by each failing check and by successful operations.
     * stopBleDeviceDiscovery reports whatever value is left here without setting it, so its
     * callback shows the previous operation's outcome.
     */
    private static BleErrorCode lastStatus = BleErrorCode.ERROR_NOT_INIT_SDK;

    /**
     * Always the application context, set in the constructor, so the long-lived singleton does not
     * hold an Activity.
     */
    private Context context;
    /**
     * Runs the 200 ms delayed cleanup in disconnectInternal and is handed to each
     * DeviceScanReceiver.
     */
    private ContextHandler handler;
    /**
     * Stores, per app id, the time of the last accepted server response; fetchConfigFromServer
     * reads it to decide whether the cached file is still fresh.
     */
    private CacheStore cacheStore;
    /**
     * Filled from the authorization file's comma-separated package list in decodeFileData; when it
     * is empty, verifyPackageName accepts any package.
     */
    private List<String> allowedPackages = new ArrayList<>();

    /**
     * Held only so InitTask can read it on its worker; onPostExecute sets it back to null once
     * loading finishes.
     */
    private ResultCallback initCallback;
    /**
     * Stays set until replaced by a non-null listener; startBleDeviceDiscovery needs it together
     * with discoveryReceiver, and stopBleDeviceDiscovery calls its onStopScan for some connected
     * device types.
     */
    private BleDeviceDiscoveryListener discoveryListener;
    /**
     * When non-null, disconnectInternal only stops the kitchen-scale manager and skips the MAC
     * check and the per-type service stop.
     */
    private QNBleKitchenDevice kitchenDevice;

    private BluetoothStateReceiver bluetoothStateReceiver;
    /**
     * Stored by initSdk before InitTask runs; decodeFileData compares it case-insensitively with
     * the file's app id, and verifyPackageName compares it exactly with InitFileConfig.appId.
     */
    private String appId;
    /**
     * Created by setBleDeviceDiscoveryListener and registered for the scan actions; a null value
     * makes startBleDeviceDiscovery fail with ERROR_MISS_DISCOVERY_LISTENER.
     */
    private DeviceScanReceiver discoveryReceiver;
    /**
     * Created and registered on every initSdk call; connectDevice and
     * setBleConnectionChangeListener add the device to it, and connectDevice reads its WiFi config
     * for type 140.
     */
    private BleEventReceiver connectionReceiver;
    /**
     * Created by setDataListener; connectDevice refuses to run with ERROR_MISS_DATA_LISTENER while
     * it is null.
     */
    private DataEventReceiver dataReceiver;
    private ScaleEventReceiver scaleReceiver;
    /**
     * Set by connectDevice to the given or default user and passed to receivers built later by
     * setDataListener.
     */
    private QNUser currentUser;
    /**
     * Set by connectDevice and cleared 200 ms after disconnectInternal runs; while non-null,
     * stopBleDeviceDiscovery does not stop the scan receiver.
     */
    private QNBleDevice connectedDevice;

    /**
     * Handler made with the no-argument constructor, so it binds to the Looper of the thread that
     * first calls getInstance; that thread needs a Looper, and posted cleanup runs there.
     */
    private static final class ContextHandler extends Handler {

        /**
         * Held weakly so the handler does not keep the context alive; handleMessage is empty, so
         * the handler is used only for posted Runnables.
         */
        private final WeakReference<Context> contextRef;

        private ContextHandler(Context context) {
            super();
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
        }

    }

    /**
     * Background loader for initSdk that takes the authorization file path as its single String
     * parameter and works on the BleApi instance passed to ContextAsyncTask.
     */
    private static class InitTask extends ContextAsyncTask<String, Integer, Void, BleApi> {
        public InitTask(BleApi context) {
            super(context);
        }

        @Override
        public void onPreExecute(BleApi context) {

        }

        @Override
        public Void doInBackground(BleApi context, String... params) {
            // The path passed by initSdk's execute call; only the first parameter is read.
            String initFilePath = params[0];
            // Loading runs only when the path is non-empty and a callback is stored; otherwise the
            // failure is just logged and no callback is invoked.
            if (!TextUtils.isEmpty(initFilePath) && context.initCallback != null) {
                context.loadInitData(params[0], false, context.initCallback);
            } else {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + initFilePath);
            }


            return null;
        }

        @Override
        public void onPostExecute(BleApi context, Void aVoid) {
            // The whole chain through loadInitData, decodeFileData and fetchConfigFromServer calls
            // the callback synchronously inside doInBackground, so clearing it here does not cut
            // off a pending result.
            context.initCallback = null;
        }

    }

    /**
     * Private so instances come only from InstanceHolder; every context reference is reduced to
     * the application context.
     */
    private BleApi(Context context) {
        this.context = context.getApplicationContext();
        this.handler = new ContextHandler(context.getApplicationContext());
        this.cacheStore = CacheStore.getInstance(context.getApplicationContext());
        // Installs a fresh ScanState, so passive-scan, advertise and broadcast-value settings
        // start from ScanState's defaults whenever the instance is created.
        ScanStateHolder.getInstance().setState(new ScanState());
    }

    /**
     * 设置日志监听
     */
    public void setExternalLogListener(ExternalLogCallback callback) {
        // Replaces any earlier log listener with one that forwards each message to the given
        // callback; a null callback is accepted and messages are then dropped.
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {

            @Override
            public int maxFileSave() {
                // Tells the log manager to keep one saved log file.
                return 1;
            }

            @Override
            public void onExternalLog(String message) {
                if (callback != null) {
                    callback.onLog(message);
                }
            }
        });
    }

    /**
     * 开启设备扫描
     */
    public void startBleDeviceDiscovery(@NonNull ResultCallback resultCallback) {
        // Without a callback there is nowhere to report a result, so the call only logs and
        // returns.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "startBleDeviceDiscovery--callback为null");
            return;
        }
        // Checks run in a fixed order (initialized, listener present, Bluetooth usable), and the
        // first failure sets lastStatus, reports it and stops.
        if (!sdkInitialized) {
            lastStatus = BleErrorCode.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "startBleDeviceDiscovery还未初始化就调用了此方法");
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            return;
        }
        if (discoveryListener == null || discoveryReceiver == null) {
            lastStatus = BleErrorCode.ERROR_MISS_DISCOVERY_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }
        // checkBle reports its own error code through resultCallback, so only a log line is added
        // here.
        if (!checkBle(resultCallback)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }
        // A null ScanState means an active scan with no advertising; otherwise its passive flag
        // picks the scan overload, and advertising starts before scanning when enabled.
        ScanState scanState = ScanStateHolder.getInstance().getState();
        boolean passiveScan = false;
        if (scanState != null) {
            passiveScan = scanState.isPassiveScan();
            if (scanState.isAdvertiseEnabled()) {
                startAdvertise(scanState);
            }
        }
        if (passiveScan) {
            // The three-argument overload is used only for passive scans; active scans use the
            // two-argument form with the same scan tag.
            BleScanService.startScan(context, "qn-sdk-scan", passiveScan);
        } else {
            BleScanService.startScan(context, "qn-sdk-scan");
        }
        QNLogUtils.log("QNBleApi-qnsdkX-2.5.2", "startBleDeviceDiscovery--开始蓝牙扫描");
        // OK here means the scan service was asked to start; discovered devices arrive later
        // through discoveryReceiver.
        lastStatus = BleErrorCode.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
    }

    /**
     * 关闭设备扫描
     */
    public void stopBleDeviceDiscovery(ResultCallback resultCallback) {
        //关闭广播
        ScanState scanState = ScanStateHolder.getInstance().getState();
        // Advertising started for discovery is stopped before anything else, even when the method
        // returns early below.
        if (scanState != null && scanState.isAdvertiseEnabled()) {
            stopAdvertise();
        }

        // While a device is connected the scan receiver is left running; for device types 124,
        // 121, 120 and 123 with a listener set, the listener is told the scan stopped and the
        // callback is notified, and for other types the callback is not called.
        if (connectedDevice != null) {
            if (discoveryListener != null && (connectedDevice.getDeviceType() == 124 || connectedDevice.getDeviceType() == 121
                    || connectedDevice.getDeviceType() == 120 || connectedDevice.getDeviceType() == 123)) {
                discoveryListener.onStopScan();
                if (resultCallback != null) {
                    resultCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
                }
            }
            return;
        }
        // With no discovery receiver there is nothing to stop, but the callback is still notified
        // below.
        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        if (resultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "stopBleDeviceDiscovery--callback==null");
            return;
        }
        // lastStatus is not updated here, so the code reported is the one left by the previous
        // operation.
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
    }

    /**
     * 注册蓝牙连接监听器
     */
    private void registerConnectionReceivers() {
        // App-internal connection events go through LocalBroadcastManager, while the adapter's
        // ACTION_STATE_CHANGED is a system broadcast and needs a real context registration. A new
        // pair is registered on each initSdk call.
        connectionReceiver = new BleEventReceiver();
        IntentFilter connectionFilter = new IntentFilter();
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        connectionFilter.addAction("com.dravanex.ble.DEVICE_READY");
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        LocalBroadcastManager.getInstance(context).registerReceiver(connectionReceiver, connectionFilter);

        bluetoothStateReceiver = new BluetoothStateReceiver();
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(bluetoothStateReceiver, stateFilter);
    }

    /**
     * 开启蓝牙广播
     */
    private void startAdvertise(final ScanState scanState) {
        // LE advertising exists only from API 21 (Lollipop), so on older devices this does
        // nothing. Both status callbacks are empty, so a failure to advertise is not reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "发送增强广播");
            QNAdvertiseManager
                    .getInstance(new AdvertiseStatusCallback() {
                        @Override
                        public void onStartSuccess() {

                        }

                        @Override
                        public void onStartFailure() {

                        }
                    })
                    .advertise(context, "00:00:00:00:00:00", "0000",
                            UnitTransform.bleToBroadcast(scanState.getBroadcastValue()));
        }
    }

    /**
     * 已授信包名判断合法性
     */
    private void verifyPackageName(String appId) {
        // Cleared first; this method only sets lastStatus, and verifyPackageAndNotify decides from
        // it whether to set the flag again.
        sdkInitialized = false;
        final String key = InitFileConfig.appId;
        // The stored app id must equal InitFileConfig.appId exactly (case-sensitive), unlike the
        // case-insensitive check in decodeFileData; a null app id fails with
        // ERROR_INVALIDATE_APP_ID.
        if (appId != null && appId.equals(key)) {

            if (!allowedPackages.isEmpty()) {
                String current = context.getPackageName();
                boolean valid = false;
                // Exact string match of the running package against each listed name; the first
                // match is enough. For example, list [a.b, c.d] with package c.d passes on the
                // second entry.
                for (String allowed : allowedPackages) {
                    if (allowed.equals(current)) {
                        valid = true;
                        break;
                    }
                }
                if (valid) {
                    lastStatus = BleErrorCode.OK;
                } else {
                    lastStatus = BleErrorCode.ERROR_PACKAGE_NAME;
                }
            } else {
                lastStatus = BleErrorCode.OK;
            }
        } else {
            lastStatus = BleErrorCode.ERROR_INVALIDATE_APP_ID;
        }
    }


    /**
     * 静态内部类，单例模式
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        /**
         * Created lazily by the first getInstance call and never replaced; the field is not
         * volatile and creation is not synchronized.
         */
        private static BleApi instance;

        private static BleApi getInstance() {
            return instance;
        }

        private static void initialize(Context context) {
            createInstanceIfAbsent(context);
        }

        private static void createInstanceIfAbsent(Context context) {
            if (null == instance) {
                instance = new BleApi(context);
            }
        }
    }

    /**
     * Contexts passed after the first call are ignored, because createInstanceIfAbsent builds the
     * instance only while it is null.
     */
    public static BleApi getInstance(Context context) {
        InstanceHolder.initialize(context.getApplicationContext());
        return InstanceHolder.getInstance();
    }

    /**
     * 断开设备连接
     */
    private void disconnectInternal(String mac, final ResultCallback callback) {
        // When a kitchen device is recorded, only the kitchen-scale connection is stopped, then
        // the common delayed completion below runs.
        if (kitchenDevice != null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(context).stopConnect();
        } else {
            // With no connected device there is nothing to stop, so OK is reported at once,
            // without the 200 ms delay.
            if (connectedDevice == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "disconnectDevice--还没有设置连接设备就调用断开连接");
                lastStatus = BleErrorCode.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMessage());
                return;
            }
            // Only the currently connected MAC may be disconnected; any other MAC fails with
            // ERROR_ILLEGAL_ARGUMENT and leaves the connection running.
            if (!mac.equals(connectedDevice.getMac())) {
                lastStatus = BleErrorCode.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMessage());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "disconnectDevice--设置断开的设备不是当前连接的设备");
                return;
            }
            // Mirrors connectDevice's service choice: type 120 stops the broadcast service, 140
            // the WSP service and 160 the height-scale service. Every other type stops the scale
            // service, the broadcast service and the kitchen manager, so all services that branch
            // could have started are covered.
            if (connectedDevice.getDeviceType() == 120) {
                ScaleBroadcastService.stop(context);
            } else if (connectedDevice.getDeviceType() == 140) {
                ScaleWspBleService.stop(context);
            } else if (connectedDevice.getDeviceType() == 160) {
                HeightScaleBleService.stop(context);
            } else {
                ScaleBleService.stop(context);
                ScaleBroadcastService.stop(context);
                ScaleFoodietManager.getInstance(context).stopConnect();
            }
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "disconnectDevice方法调用");
        // connectedDevice is cleared and OK reported 200 ms later on the handler's thread; until
        // then connectedDevice still holds the old device, so stopBleDeviceDiscovery still takes
        // its connected-device path.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectedDevice = null;
                lastStatus = BleErrorCode.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            }
        }, 200);
    }

    /**
     * 解密/解析数据
     */
    private void decodeFileData(String data, boolean decodeForIsLocal, ResultCallback initCallback) {
        // The input is the encrypted file content; EncryptUtils.decrypt yields JSON that
        // InitFileParser turns into InitFileData, and a null parse result is reported as
        // ERROR_INIT_FILE.
        String fileJson = EncryptUtils.decrypt(data);
        InitFileData fileData;

        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.5.2", "decodeFileData：" + fileJson);
        fileData = InitFileParser.parse(fileJson);
        if (fileData == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "decodeFileData--解析出来的数据异常：" + fileJson);
            lastStatus = BleErrorCode.ERROR_INIT_FILE;
        } else {
            QNLogUtils.companyLog("QNBleApi-qnsdkX-2.5.2", "decodeFileData--fileData：" + fileData);
            // For a cached or server file (decodeForIsLocal), a file older than the active config,
            // or one for another app id, is not applied; the active config is re-verified instead.
            // For example, active version 3 and file version 2 leads straight to
            // verifyPackageAndNotify.
            if (decodeForIsLocal && (InitFileConfig.version > fileData.getVersion()
                    || !InitFileConfig.appId.equals(fileData.getAppId()))) {
                verifyPackageAndNotify(initCallback);
                return;
            }
            // Case-insensitive app id check against the id given to initSdk; a mismatch is
            // reported as ERROR_INVALIDATE_APP_ID at the end of the method.
            if (!appId.equalsIgnoreCase(fileData.getAppId())) {
                lastStatus = BleErrorCode.ERROR_INVALIDATE_APP_ID;
            } else {
                // An empty package list admits any app; otherwise this is a plain substring test
                // on the raw comma-separated string, and verifyPackageName later does the exact
                // per-entry match.
                if (TextUtils.isEmpty(fileData.getPackageNames())
                        || fileData.getPackageNames().contains(context.getPackageName())) {
                    InitFileConfig.apply(fileData);
                    // Only a file read from initSdk's path (decodeForIsLocal false) with check
                    // mode 0 starts a server fetch; files reloaded after a fetch pass true, so a
                    // fetch never triggers another one.
                    boolean networkCheck = fileData.getCheckMode() == 0 && !decodeForIsLocal;
                    // The list is rebuilt from the file each time, so packages from an earlier
                    // file do not linger.
                    allowedPackages.clear();
                    if (!TextUtils.isEmpty(fileData.getPackageNames())) {
                        allowedPackages.addAll(Arrays.asList(fileData.getPackageNames().split(",")));
                    }
                    if (networkCheck) {
                        QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
                        // The callback first receives the result for the local file, then
                        // fetchConfigFromServer may report again after reloading the fetched file,
                        // so callers can receive two results.
                        verifyPackageAndNotify(initCallback);
                        fetchConfigFromServer(appId, initCallback);
                    } else {
                        verifyPackageAndNotify(initCallback);
                        QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
                    }
                    // Each accepted-file branch has already notified the callback, so the shared
                    // failure report below is skipped.
                    return;
                } else {
                    lastStatus = BleErrorCode.ERROR_PACKAGE_NAME;
                }
            }
        }
        // Reached for a parse failure, an app id mismatch or a package-name mismatch, with
        // lastStatus set by whichever branch failed.
        initCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
    }

    /**
     * 检测蓝牙权限
     */
    private boolean checkBle(@NonNull ResultCallback resultCallback) {
        // Checked in order: BLE support, adapter enabled, then location. The first failure sets
        // lastStatus, reports through the callback and returns false.
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = BleErrorCode.ERROR_BLUETOOTH_UNSUPPORTED;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "checkBle--不支持蓝牙BLE");
            return false;
        }
        if (!BleUtils.isEnable(context)) {
            lastStatus = BleErrorCode.ERROR_BLUETOOTH_CLOSED;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "checkBle--没有开启蓝牙");
            return false;
        }
        ScanState scanState = ScanStateHolder.getInstance().getState();
        // Location permission is required unless a ScanState exists with passive scanning on; a
        // null state means location is checked.
        boolean checkLocation = scanState == null || !scanState.isPassiveScan();
        if (checkLocation) {
            if (!BleUtils.hasLocationPermission(context)) {
                lastStatus = BleErrorCode.ERROR_LOCATION_PERMISSION;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "checkBle--没有定位权限");
                return false;
            }
            // Location services being off is only logged and does not fail the check.
            if (!BleUtils.isLocationOpen(context)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    /**
     * 注册数据监听器
     */
    private void registerDataReceiver() {
        // The connection-state action is also in the connection and scale filters, so all three
        // receivers see each connection-state change.
        IntentFilter dataFilter = new IntentFilter();
        dataFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        LocalBroadcastManager.getInstance(context).registerReceiver(dataReceiver, dataFilter);
    }

    /**
     * 已授信包名判断合法性，并进行结论回调
     */
    private void verifyPackageAndNotify(ResultCallback initCallback) {
        // verifyPackageName only sets lastStatus and clears sdkInitialized; this method turns that
        // status into the flag and the callback.
        BleApi.this.verifyPackageName(appId);
        if (BleErrorCode.OK.equals(lastStatus)) {
            // A default ScanConfig is installed before the SDK is marked initialized, so scanning
            // started after a successful init uses it.
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkInitialized = true;
            // A null callback is accepted here, and only the callback is skipped; the flag is
            // still updated.
            if (initCallback != null) {
                initCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            }
            QNLogUtils.log("QNBleApi-qnsdkX-2.5.2", "包名校验成功");
        } else {
            sdkInitialized = false;
            if (initCallback != null) {
                initCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            }
            QNLogUtils.log("QNBleApi-qnsdkX-2.5.2", "包名校验失败：" + lastStatus.getMessage());
        }
    }

    /**
     * 联网检测文件
     */
    private void fetchConfigFromServer(String appId, ResultCallback initCallback) {
        // Reuses the cached file when the last accepted response is under 30 minutes old. For
        // example, a save 10 minutes ago gives 600,000 ms, which is less than 1,800,000 ms. Since
        // getTime defaults to 0, the first run always fetches.
        if (System.currentTimeMillis() - cacheStore.getTime(appId, 0L) < TimeUnit.MINUTES.toMillis(30)) {
            loadInitData(FileStore.getDefaultPath(context), true, initCallback);
            return;
        }

        try {
            // A blocking network call; it runs on InitTask's worker because the chain is entered
            // from doInBackground.
            String encryptedResult = ServerClient.request(appId);
            String decryptedResult = EncryptUtils.decrypt(encryptedResult);
            QNLogUtils.companyLog("QNBleApi-qnsdkX-2.5.2", "请求结果:", decryptedResult);
            JSONObject json = new JSONObject(decryptedResult);
            String code = json.getString("code");
            // Response code 50000 fails init at once with ERROR_INVALIDATE_APP_ID, and the cached
            // file is not consulted.
            if (code.equalsIgnoreCase("50000")) {
                lastStatus = BleErrorCode.ERROR_INVALIDATE_APP_ID;
                initCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
                return;
            } else if (code.equalsIgnoreCase("20001")) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            }
            // The fetch time is recorded for every response that reaches this point, which starts
            // the next 30-minute window.
            cacheStore.saveTime(appId, System.currentTimeMillis());
            // The still-encrypted response is stored as the cached file, which loadInitData reads
            // back from FileStore's default path.
            boolean isWriteSuccess = FileStore.write(context, encryptedResult);
            if (!isWriteSuccess) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }
            // Reloaded with isLocal true, so decodeFileData applies its version and app id check
            // and does not fetch again.
            loadInitData(FileStore.getDefaultPath(context), true, initCallback);
        } catch (Exception e) {
                /* 包含：
                    约定rc
                    解析异常
                    联网异常
                    写文件异常
               */
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "请求异常" + e.getLocalizedMessage());
            // Without a cached file, the config already applied from the local file is
            // re-verified; with one, the cached file is loaded as a local file.
            if (!FileStore.hasCachedConfig(context)) {
                QNLogUtils.log("QNBleApi-qnsdkX-2.5.2", "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                verifyPackageAndNotify(initCallback);
            } else {
                loadInitData(FileStore.getDefaultPath(context), true, initCallback);
            }
        }
    }

    /**
     * 加载配置文件
     */
    private void loadInitData(@NonNull String firstDataFilePath, boolean isLocal, ResultCallback initCallback) {
        String fileJson;//文件数据
        // The path comes from initSdk or is FileStore's default cache path; a missing file, null
        // content or empty content all end in ERROR_FIRST_DATA_FILE_URI below.
        if (!FileStore.exists(context, firstDataFilePath)) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.5.2", "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFilePath);
        } else {
            fileJson = FileStore.read(context, firstDataFilePath);
            // The regex "\\n" matches newline characters, so line breaks are removed before
            // decryption and surrounding whitespace is trimmed.
            fileJson = fileJson.replaceAll("\\n", "").trim();
            QNLogUtils.log("QNBleApi-qnsdkX-2.5.2", "initSdk--初始化文件读取数据:" + fileJson + "；isLocal：" + isLocal);
            if (fileJson == null) {
                QNLogUtils.error("QNBleApi-qnsdkX-2.5.2", "initSdk--初始化文件地址错误");
            } else if (!fileJson.isEmpty()) {
                // decodeFileData reports the result itself, so the failure report below is
                // skipped.
                decodeFileData(fileJson, isLocal, initCallback);
                return;
            } else {
                QNLogUtils.error("QNBleApi-qnsdkX-2.5.2", "initSdk--初始化文件读取数据异常,数据为空");
            }
        }
        lastStatus = BleErrorCode.ERROR_FIRST_DATA_FILE_URI;
        initCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
    }

    /**
     * 构建用户信息
     */
    public QNUser buildUser(@NonNull String uid,
                            int height,
                            @NonNull String sex,
                            @NonNull Date birthDay,
                            int athleteMode,
                            @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal,
                            double clothesWeight,
                            int horizontalPower,
                            int exerciseLevel,
                            @NonNull ResultCallback resultCallback) {
        // Same as buildUserWithConfig with no indicate config.
        return buildUserWithConfig(uid, height, sex, birthDay, athleteMode, userShape, userGoal, clothesWeight, horizontalPower, exerciseLevel, null, resultCallback);
    }

    public QNUser buildUserWithConfig(@NonNull String uid,
                                      int height,
                                      @NonNull String sex,
                                      @NonNull Date birthDay,
                                      int athleteMode,
                                      @NonNull UserShape userShape,
                                      @NonNull UserGoal userGoal,
                                      double clothesWeight,
                                      int horizontalPower,
                                      int exerciseLevel,
                                      QNIndicateConfig indicateConfig,
                                      @NonNull ResultCallback resultCallback) {

        // A null callback makes the method return null without reporting anything.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "buildUser--callback==null");
            return null;
        }

        // Checks run in the order shown, and the first failure sets lastStatus, reports it and
        // returns null, so only one error is reported per call.
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "buildUser--还未初始化SDK就调用了此方法");
            lastStatus = BleErrorCode.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            return null;
        }

        if (userShape == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "buildUser--userShape==null");
            lastStatus = BleErrorCode.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            return null;
        }
        if (userGoal == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "buildUser--userGoal==null");
            lastStatus = BleErrorCode.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            return null;
        }

        // Gender must be exactly "male" or "female"; case matters, so "Male" fails with
        // ERROR_USER_GENDER.
        if (sex == null || !(sex.equals("male") || sex.equals("female"))) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "buildUser--设置gender异常;gender:" + sex);
            lastStatus = BleErrorCode.ERROR_USER_GENDER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            return null;
        }
        if (uid == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "buildUser--userId==null");
            lastStatus = BleErrorCode.ERROR_USER_ID_EMPTY;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            return null;
        }
        if (birthDay == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "buildUser--birthDay==null");
            lastStatus = BleErrorCode.ERROR_USER_BIRTHDAY;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            return null;
        }

        // A birthday for which DateUtils.compareWithToday returns a negative value is rejected as
        // ERROR_USER_BIRTHDAY.
        if (DateUtils.compareWithToday(birthDay) < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(birthDay));
            lastStatus = BleErrorCode.ERROR_USER_BIRTHDAY;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            return null;
        }
        // Athlete mode accepts only 0 or 1.
        if (athleteMode != 0 && athleteMode != 1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "buildUser--模式设置参数异常");
            lastStatus = BleErrorCode.ERROR_USER_ATHLETE_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            return null;
        }
        // Used only to reject shape and goal pairs that match no algorithm (-1); the value is not
        // stored, and connectDevice computes it again.
        int algorithm = AthleteUtils.matchAlgorithm(userShape, userGoal);
        if (algorithm == -1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "buildUser--算法匹配失败:userShape:" + userShape.getValue()
                    + ";userGoal:" + userGoal.getValue());
            lastStatus = BleErrorCode.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            return null;
        }
        // Clothes weight, horizontalPower and exerciseLevel must each be zero or more; zero is
        // allowed.
        if (clothesWeight < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "buildUser--clothesWeight小于0:" + clothesWeight);
            lastStatus = BleErrorCode.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            return null;
        }
        if (horizontalPower < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "buildUser--index:" + horizontalPower);
            lastStatus = BleErrorCode.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            return null;
        }
        if (exerciseLevel < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "buildUser--secret:" + exerciseLevel);
            lastStatus = BleErrorCode.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            return null;
        }
        QNUser user = new QNUser();
        user.assign(uid, height, sex, birthDay, athleteMode, userShape, userGoal, clothesWeight, horizontalPower, exerciseLevel, indicateConfig);
        QNLogUtils.log("QNBleApi-qnsdkX-2.5.2", "构建用户:" + user);
        // A local status is reported, so a successful build leaves lastStatus unchanged.
        BleErrorCode status = BleErrorCode.OK;
        resultCallback.onResult(status.getCode(), status.getMessage());
        return user;
    }

    /**
     * 构建用户信息(简单)
     */
    public QNUser buildUserSimple(@NonNull String uid,
                                  int height,
                                  @NonNull String sex,
                                  @NonNull Date birthDay,
                                  @NonNull ResultCallback resultCallback) {
        // Fills athlete mode 0, SHAPE_NONE, GOAL_NONE and zero clothes weight, horizontalPower and
        // exerciseLevel, then runs the full validation.
        return buildUser(uid, height, sex, birthDay, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, resultCallback);

    }

    /**
     * 注册体脂秤数据监听器
     */
    private void registerScaleReceiver() {
        // Registers scaleReceiver for user-register, delete, visit, sync-complete and WSP events
        // plus connection state; it must be called after scaleReceiver is assigned.
        IntentFilter scaleFilter = new IntentFilter();
        scaleFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        LocalBroadcastManager.getInstance(context).registerReceiver(scaleReceiver, scaleFilter);
    }

    /**
     * 开启连接蓝牙设备
     */
    public void connectDevice(@NonNull QNBleDevice qnDevice,
                              QNUser user,
                              @NonNull ResultCallback callback) {
        // Validation order: callback, init, device with MAC, user (defaulted), data and scale
        // receivers, then Bluetooth. The first failure reports and returns.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "connectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = BleErrorCode.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "connectDevice还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "connectDevice--" + lastStatus.getMessage());
            return;
        }
        if (qnDevice == null || TextUtils.isEmpty(qnDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "connectDevice--device==null");
            lastStatus = BleErrorCode.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            return;
        }
        // When no user is given, a placeholder is built: height 170, male, birthday 30 years
        // before now, athlete mode 0, no shape or goal, and zero for the other values.
        if (user == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "connectDevice--qnUser==null,构建默认user");
            user = new QNUser();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            user.assign("123456789", 170, "male", calendar.getTime(), 0,
                    UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "构建用户:" + user);
        }
        // Both receivers come from setDataListener, which must therefore be called before
        // connecting.
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "connectDevice--mDataEventReceiver==null");
            lastStatus = BleErrorCode.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.5.2", "connectDevice--mScaleEventReceiver==null");
            lastStatus = BleErrorCode.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            return;
        }
        // checkBle reports its own error code through the callback.
        if (!checkBle(callback)) {
            return;
        }

        // A null BleUser is treated as a gender problem and reported as ERROR_USER_GENDER.
        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = BleErrorCode.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            return;
        }
        // The device and user are recorded and pushed to the receivers before the algorithm check
        // below, so they stay recorded if that check fails.
        this.connectedDevice = qnDevice;
        this.currentUser = user;
        if (connectionReceiver != null) {
            connectionReceiver.addDevice(qnDevice);
        }
        if (dataReceiver != null) {
            dataReceiver.addDevice(qnDevice);
            dataReceiver.setUser(user);
        }
        if (scaleReceiver != null) {
            scaleReceiver.addDevice(qnDevice);
            scaleReceiver.setUser(user);
        }

        // The scale unit comes from the scan state's broadcast value (0 when there is no state)
        // and is written into the shared ScaleConfigManager config before a service starts.
        ScanState scanState = ScanStateHolder.getInstance().getState();
        int broadcastValue = scanState == null ? 0 : scanState.getBroadcastValue();
        int unit = ScanState.toScaleUnit(broadcastValue);
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        // -1 aborts with ERROR_USER_SHAPE_GOAL_TYPE; 0 or 10 falls back to the device's own
        // algorithm, and any other match is used as is.
        int realAlgo = AthleteUtils.matchAlgorithm(user.getShape(), user.getGoal());
        if (realAlgo == -1) {
            lastStatus = BleErrorCode.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "connectDevice--匹配算法失败:" + lastStatus.getMessage());
            return;
        } else if (realAlgo == 0 || realAlgo == 10) {
            realAlgo = qnDevice.getAlgorithm();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "connectDevice--使用算法:" + realAlgo);
        bleScale.setAlgorithm(realAlgo);
        bleScale.setMac(qnDevice.getMac());
        bleScale.setModelId(qnDevice.getModelId());

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "connectDevice--秤类型:" + qnDevice.getDeviceType());
        // Type 120 gets category 121 when isCbfsScale and 120 otherwise. Other types get 124 for
        // kitchen scales, 130 for heart-rate scales, 127 for height scales, or else 100. The type
        // 140 branch below overrides its category with 131.
        if (qnDevice.getDeviceType() == 120) {
            if (!qnDevice.isCbfsScale()) {
                bleScale.setScaleCategory(120);
            } else {
                bleScale.setScaleCategory(121);
            }
        } else {
            int type;
            if (qnDevice.isKitchenScale()) {
                type = 124;
            } else if (qnDevice.isHeartRateScale()) {
                type = 130;
            } else {
                type = qnDevice.isHeightScale() ? 127 : 100;
            }
            bleScale.setScaleCategory(type);
        }
        // Type 120 and kitchen scales use the broadcast service. Advertising starts first when
        // enabled, then the broadcast value is reset to 0, so the next connectDevice derives its
        // unit from 0 unless the value is set again.
        if (qnDevice.getDeviceType() == 120 || qnDevice.isKitchenScale()) {
            ScanState state = ScanStateHolder.getInstance().getState();
            boolean passiveScan = false;
            if (state != null) {
                passiveScan = state.isPassiveScan();
                if (state.isAdvertiseEnabled()) {
                    startAdvertise(state);
                }
                state.setBroadcastValue(0);
            }
            ScaleBroadcastService.start(context, bleScale, bleUser, passiveScan);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "connectDevice--开启蓝牙广播秤连接服务");
        } else if (qnDevice.getDeviceType() == 140) {
            // The WSP path overrides the category, enables resistance disruption, resolves the
            // user algorithm from athlete type and realAlgo, and turns on user sync and visitor
            // mode.
            bleScale.setScaleCategory(131);
            bleScale.setResistanceDisrupt(true);
            int algoType = AthleteUtils.resolveAlgorithm(bleUser.getAthleteType(), realAlgo);
            bleUser.setAlgorithm(algoType);
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true);
            if (connectionReceiver != null) {
                // WiFi name, password and server URL come from the connection receiver's config.
                // The OTA URL and encryption key come from a newly built QNWspConfig, so they hold
                // its defaults.
                QNWiFiConfig wifiConfig = connectionReceiver.getWifiConfig();
                if (wifiConfig != null) {
                    QNWspConfig config = new QNWspConfig();
                    WSPWiFIInfo info = new WSPWiFIInfo();
                    info.setWifiName(wifiConfig.getWifiName());
                    info.setWifiPassword(wifiConfig.getWifiPassword());
                    info.setServerUrl(wifiConfig.getServerUrl());
                    info.setFotaUrl(config.getOtaUrl());
                    info.setEncryptionKey(config.getEncryption());
                    bleScale.setWspWiFIInfo(info);
                }
            }
            // For devices reporting isSupportWspEight, the flag is set on the scale and the user
            // algorithm is forced to 7, replacing the value resolved above.
            if (qnDevice.isSupportWspEight()) {
                bleScale.setSupportWSPEight(true);
                bleUser.setAlgorithm(7);
            }

            ScaleWspBleService.start(context, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "connectDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (qnDevice.isDisabledScale()) {
            try {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "connectDevice--乐福秤连接服务不存在");
            }
        } else if (qnDevice.getDeviceType() == 160) {
            // Type 160 starts the height-scale service, which disconnectInternal stops for the
            // same type.
            HeightScaleBleService.start(context, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "connectDevice--开启身高一体机连接服务");
        } else {
            // Every remaining type starts the general scale service, which disconnectInternal
            // stops in its fallback branch.
            ScaleBleService.start(context, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "connectDevice--开启蓝牙体脂秤连接服务");
        }
        // OK means a connection service was started; the outcome of the connection arrives later
        // through the registered receivers.
        lastStatus = BleErrorCode.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMessage());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 关闭蓝牙广播
     */
    private void stopAdvertise() {
        // Guarded by API 21 like startAdvertise, because LE advertising is unavailable below
        // Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNAdvertiseManager
                    .getInstance(new AdvertiseStatusCallback() {
                        @Override
                        public void onStartSuccess() {

                        }

                        @Override
                        public void onStartFailure() {

                        }
                    })
                    .stop(context);
        }
    }

    /**
     * 关闭连接
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull ResultCallback callback) {
        // Checks callback, init and device in that order, then hands the device's MAC to
        // disconnectInternal, which does the per-type stop.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "disconnectDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "disconnectDevice--未初始化就调用了此方法");
            lastStatus = BleErrorCode.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            return;
        }
        if (device == null) {
            lastStatus = BleErrorCode.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "disconnectDevice--设置断开的设备为Null");
            return;
        }

        disconnectInternal(device.getMac(), callback);
    }

    /**
     * 1. 解析并保存授权文件：把 firstDatFile 解析成具体数据交给 SDK 管理，里面包含授权的使用包名，
     * App KEY 版本，校验方式等。
     * 2. 校验授权文件：把授权信息跟本地的 App KEY 和包名做对比进行授权校验，校验之后回调
     * ResultCallback。如果解析文件失败，回调 ERROR_INIT_FILE，软件包名不在授权文件包名内，
     * 回调 ERROR_PACKAGE_NAME。当授权文件的校验方式为联网校验时，初始化回调成功之后，会向服务端
     * 请求最新的授权文件数据，然后重复 1 到 2 的流程并二次回调 ResultCallback。
     *
     * @param appId        app 应用标识
     * @param firstDatFile 本地授权数据文件
     * @param initCallback 回调
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDatFile, @NonNull ResultCallback initCallback) {
        // A null callback returns without reporting; the later checks report through it and leave
        // sdkInitialized unchanged.
        if (initCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "initSdk--appId为null");
            lastStatus = BleErrorCode.ERROR_INVALIDATE_APP_ID;
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            return;
        }

        if (firstDatFile == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "initSdk--firstDataFile为null");
            lastStatus = BleErrorCode.ERROR_ILLEGAL_ARGUMENT;
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            return;
        }

        // BLE support is checked before any file work, so unsupported phones fail at once with
        // ERROR_BLUETOOTH_UNSUPPORTED.
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = BleErrorCode.ERROR_BLUETOOTH_UNSUPPORTED;
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        // appId and initCallback are stored on the instance because InitTask reads both from it
        // instead of taking them as parameters.
        this.appId = appId;
        try {
            this.initCallback = initCallback;
            new InitTask(BleApi.this).execute(firstDatFile);
        } catch (Exception e) {
            e.printStackTrace();
            //进入初始化失败处理流程
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "读取文件数据异常：" + e.toString());
            // Only an exception thrown while creating or starting the task lands here; errors
            // inside the background work are reported by loadInitData and decodeFileData.
            lastStatus = BleErrorCode.ERROR_ILLEGAL_ARGUMENT;
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMessage());
        }
        // Runs on every call, after the try, whatever the task outcome, so each initSdk call
        // registers another pair of connection and Bluetooth-state receivers.
        registerConnectionReceivers();
    }

    /**
     * 获取device 连接结果
     */
    public void setBleConnectionChangeListener(BleConnectionCallback connectionCallback) {

        // Without BLE support or a finished init, or with a null callback, the call only logs; no
        // error code is reported and lastStatus is untouched.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }

        if (connectionCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "setBleConnectionChangeListener--设置连接状态监听");
        if (connectionReceiver != null) {
            connectionReceiver.setCallback(connectionCallback);
            // The currently connected device is added as well (null before any connectDevice
            // call), so a listener set after connecting still matches that device's events.
            connectionReceiver.addDevice(connectedDevice);
        }
    }

    /**
     * 设置扫描结果监听
     */
    public void setBleDeviceDiscoveryListener(BleDeviceDiscoveryListener discoveryListener) {

        // A null listener stops and unregisters the current scan receiver and drops it. The old
        // discoveryListener field is kept, but startBleDeviceDiscovery still refuses because
        // discoveryReceiver is now null.
        if (discoveryListener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }
        // The previous receiver is unregistered before the new one is created, so scan events are
        // not delivered to two listeners; unregister failures are only printed.
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.discoveryListener = discoveryListener;
        // The receiver gets the listener, the shared handler and the application context, and
        // handles device-appear, scan start, scan stop and scan-fail actions.
        discoveryReceiver = new DeviceScanReceiver(discoveryListener, handler, context);
        IntentFilter scanFilter = new IntentFilter();
        scanFilter.addAction("action_device_appear");
        scanFilter.addAction("action_start_scan");
        scanFilter.addAction("action_stop_scan");
        scanFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(context).registerReceiver(discoveryReceiver, scanFilter);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * 添加数据监听器
     */

    public void setDataListener(ScaleDataCallback dataCallback) {
        // On a phone without BLE the call returns before touching the receivers, so existing
        // listeners stay registered.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        // A null callback unregisters and drops both receivers, after which connectDevice fails
        // with ERROR_MISS_DATA_LISTENER until a new listener is set.
        if (dataCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.2", "setDataListener--listener==null");
            if (dataReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
                dataReceiver = null;
            }
            if (scaleReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleReceiver);
                scaleReceiver = null;
            }
            return;
        }
        QNLogUtils.log("QNBleApi-qnsdkX-2.5.2", "setDataListener--设置蓝牙数据监听");
        // The receivers capture the device and user current at this moment. connectDevice updates
        // them later through addDevice and setUser. Receivers of an earlier listener are
        // unregistered first, so events are not delivered twice.
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
        }
        if (scaleReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleReceiver);
        }
        // connectedDevice and currentUser may still be null before the first connect; both
        // receivers share the same dataCallback.
        dataReceiver = new DataEventReceiver(connectedDevice, currentUser, dataCallback);
        registerDataReceiver();

        QNLogUtils.log("QNBleApi-qnsdkX-2.5.2", "setDataListener--设置秤事件监听");
        scaleReceiver = new ScaleEventReceiver(connectedDevice, currentUser, dataCallback);
        registerScaleReceiver();
    }
}
