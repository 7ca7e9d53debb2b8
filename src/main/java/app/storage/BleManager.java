/*
 * Runs one Bluetooth LE session with a blood-sugar meter through a single shared instance. Init
 * builds the client and listeners, startSearch reports matching devices, connect opens a link
 * after a short delay, and startMeasurement subscribes to indications and starts a command and
 * reply exchange. Every indication frame goes in turn through processCommandResponse,
 * processDeviceInfo and processMeasureData, which check a 0x55 header and a type byte at index 2,
 * then report to the BleDataCallback. Commands go out through the handler as hex packets written
 * to a second characteristic. Callbacks, the target address and the history buffer are shared
 * fields, which releaseConnection clears.
 */
package app.storage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;

import ble.callback.BleCharacteristicCallback;
import ble.callback.BleConnectCallback;
import ble.callback.BleDataCallback;
import ble.callback.BleSearchCallback;
import ble.callback.BleWriteCallback;
import ble.callback.ConnectedCallback;
import ble.model.DataPoint;
import ble.model.HistoryData;

import bluetoothkit.BluetoothClient;
import bluetoothkit.connect.listener.BluetoothStateListener;
import bluetoothkit.connect.listener.ConnectStatusListener;
import bluetoothkit.connect.response.ConnectResponse;
import bluetoothkit.connect.response.NotifyResponse;
import bluetoothkit.connect.response.UnnotifyResponse;
import bluetoothkit.connect.response.WriteResponse;
import bluetoothkit.receiver.listener.NotifyListener;
import bluetoothkit.search.listener.SearchListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BleManager {

    // 单例模式实现
    private static class SingletonHolder {
        /**
         * The holder's class initializer runs once, so every caller gets the same BleManager.
         */
        private static final BleManager instance = new BleManager();
    }

    private BleManager() {
    }

    public static BleManager getManager() {
        return SingletonHolder.instance;
    }

    /**
     * Initializing this alias calls getManager, so the singleton is built as soon as BleManager
     * itself is loaded.
     */
    public static final BleManager instance = getManager();

    // 核心成员变量
    private Context context;
    /**
     * Address of the last device passed to connect; the handler, startIndicate and unbind all act
     * on this one.
     */
    private String macAddress;
    private BluetoothClient client;
    /**
     * Matching devices seen during search; null before init and after releaseConnection, when
     * onDeviceFound stops collecting.
     */
    private List<SearchResult> searchResults;
    private BleDataCallback dataCallback;
    private String deviceName;
    private BleSearchCallback searchCallback;

    private SearchListener searchListener;
    private ConnectStatusListener connectStatusListener;
    private NotifyListener notifyListener;
    private BluetoothStateListener bluetoothStateListener;
    private BleConnectCallback connectCallback;
    private BleSearchCallback savedSearchCallback;

    // 连接状态管理
    private boolean isConnecting = false;
    private Disposable connectDisposable;
    private boolean isConnected;

    // 数据处理相关
    private int dataMode;
    /**
     * Records gathered during a history read; created on the first kept record, flushed by a
     * type-5 frame or a disconnect.
     */
    private List<DataPoint> historyData;
    /**
     * When true, the next type-3 record is reported at once as a single live reading instead of
     * being treated as a follow-up record.
     */
    private boolean isFirstPacket = true;

    private ConnectedCallback connectedCallback;

    // 特征回调
    private BleCharacteristicCallback indicateCallback;
    private BleWriteCallback writeCallback;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] data = null;
            switch (msg.what) {
                case 0:
                    data = HexUtil.hexToBytes(TimeUtil.buildPacket(0));
                    writeData(macAddress, data);
                    break;
                case 3:
                    data = HexUtil.hexToBytes(TimeUtil.buildPacket(3));
                    writeData(macAddress, data);
                    break;
                case 5:
                    data = HexUtil.hexToBytes(TimeUtil.buildCurrentTimePacket());
                    writeData(macAddress, data);
                    break;
            }
        }
    };

    public int getCurrentConnectStatus() {
        return getConnectStatus(macAddress);
    }

    public int getConnectStatus(String mac) {
        // -1 means init has not run; otherwise the client's status code is passed back unchanged.
        if (client == null) return -1;
        return client.getConnectStatus(mac);
    }

    /**
     * A type-0 frame sets dataMode from its length, and a length other than 15 or 18 also sends
     * the current time to the device. The current dataMode is reported for every frame with the
     * 0x55 header and at least three bytes, whatever its type.
     */
    private void processCommandResponse(byte[] data) {
        if (data == null) {
            return;
        }

        int len = data.length;
        if (data.length < 3) {
            return;
        }
        // 85 is 0x55, the header byte that all three frame handlers require at index 0.
        if (data[0] != 85) {
            return;
        }
        if (data[2] == 0) {
            // 如果获取版本命令收到长度15 或者 18的数据,那么表示获取到了正确版本号指令
            if (len == 15 || len == 18) {
                dataMode = 2;
            } else {
                dataMode = 1;
                byte[] timeSet = HexUtil.hexToBytes(TimeUtil.buildCurrentTimePacket());
                writeData(macAddress, timeSet);
            }
        }

        if (dataCallback != null) {
            dataCallback.onStatusChanged(dataMode);
        }
    }

    // 解析设备信息
    private void processDeviceInfo(byte[] data) {
        if (data == null) {
            return;
        }
        if (18 != data.length && 15 != data.length) {
            return;
        }

        if (data[0] != 85) {
            return;
        }
        if (data[2] != 0) {
            return;
        }

        byte[] nameData = new byte[Math.min(9, data.length - 8)];
        System.arraycopy(data, 8, nameData, 0, nameData.length);
        String name = AsciiConverter.bytesToAscii(nameData);
        this.deviceName = name;
        if (dataCallback != null) {
            dataCallback.onValueReceived(deviceName);
        }
        buildVersion(data[4]);
    }

    private String buildVersion(byte version) {
        return "";
    }

    // 处理测量数据
    private void processMeasureData(byte[] data) {
        if (data == null) {
            return;
        }

        if (data.length < 3) {
            return;
        }

        // 是否正确历史数据以0x55开头
        if (data[0] != 85) {
            return;
        }

        if (data[2] == 3) { // 测量数据
            if (data.length < 11) {
                return;
            }
            // 协议解析:协议:数据类型 日期时间 血糖值
            byte year = data[3];
            byte month = data[4];
            byte day = data[5];
            byte hour = data[6];
            byte minute = data[7];
            // Putting byte 10 first lets the hex string parse as one number: byte 9 = 0x5A and
            // byte 10 = 0x01 give "015a", which is 346, and 346 / 18.0 is about 19.22 before
            // rounding.
            byte[] bloodSugar = new byte[]{data[10], data[9]};
            String sugar = HexUtil.encodeHex(bloodSugar);
            int bloodSugarInt = Integer.valueOf(sugar, 16);// 16进制转10进制

            DataPoint result = new DataPoint();
            result.value = TimeUtil.roundToOneDecimal(bloodSugarInt / 18.0);
            // Builds "yyyy-MM-dd HH:mm" text: year 24, month 3, day 5, hour 8, minute 7 give
            // "2024-03-05 08:07", which parseToMillis turns into the record time.
            String withYear = "20" + String.format("%02d", year);
            String withMonth = withYear + "-" + String.format("%02d", month);
            String withDay = withMonth + "-" + String.format("%02d", day);
            String withHour = withDay + " " + String.format("%02d", hour);
            String dateTime = withHour + ":" + String.format("%02d", minute);
            result.time = TimeUtil.parseToMillis(dateTime);
            // A first record is delivered alone with isHistory false; the local HistoryData below
            // shadows the historyData field only inside this block.
            if (isFirstPacket) {
                // 实时数据数据
                HistoryData historyData = new HistoryData();
                historyData.isHistory = false;
                ArrayList<DataPoint> datas = new ArrayList<>();
                datas.add(result);
                historyData.list = datas;
                if (dataCallback != null) {
                    dataCallback.onHistoryReceived(historyData);
                }
            } else {
                // 历史数据
                if (isHistory) {
                    if (historyData == null) {
                        historyData = new ArrayList<>();
                    }
                    if (result.time > 0) {
                        historyData.add(result);
                    }

                    // 继续发送读取历史数据
                    handler.sendEmptyMessage(3);
                }
            }
            // After any record the next one counts as a follow-up, so in live mode later records
            // are neither delivered nor stored.
            isFirstPacket = false;
        } else if (data[2] == 5) {
            if (isHistory) {
                logError("historyData size : " + (historyData == null ? "0" : historyData.size()));
                // 读取历史数据完成
                deliverHistory(historyData);
                if (historyData != null) {
                    historyData.clear();
                }
            } else {
                HistoryData historyData = new HistoryData();
                historyData.isHistory = false;
                historyData.list = null;
                if (dataCallback != null) {
                    dataCallback.onHistoryReceived(historyData);
                }
            }
            // The record after an end frame counts as a first, live reading again.
            isFirstPacket = true;
        }
    }

    // 开始测量
    public void startMeasurement(int mode, BleDataCallback callback) {
        isHistory = mode == 1;
        dataCallback = callback;
        startIndicate();
    }

    // 创建蓝牙客户端实例
    private BluetoothClient createClient(Context ctx) {
        return new BluetoothClient(ctx);
    }

    /**
     * Clears the buffer and drops any earlier subscription on the same characteristic before
     * subscribing again. The first command, 3 for history or 0 for live, is sent from
     * onNotifyStart, after the subscription succeeds.
     */
    private void startIndicate() {
        logError("indicate() mIsHistoryData=" + isHistory);
        if (historyData != null && !historyData.isEmpty()) {
            historyData.clear();
        }
        stopIndicate(macAddress, BleUuids.uuid1000, BleUuids.uuid1002);
        indicateCallback = new BleCharacteristicCallback() {
            @Override
            public void onNotifyStart() {
                logError("onIndicateSuccess");
                if (isHistory) {
                    isFirstPacket = false;
                    handler.sendEmptyMessage(3);
                } else {
                    isFirstPacket = true;
                    handler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onNotifyData(byte[] value) {
                logError("onCharacteristicChanged --" + Arrays.toString(value));
                processCommandResponse(value);
                processDeviceInfo(value);
                processMeasureData(value);
            }

            @Override
            public void onNotifyError(int code) {
                logError("onIndicateFailure code:--" + code);
                if (isHistory) {
                    deliverHistory(null);
                }
            }
        };
        indicateCharacteristic(macAddress, BleUuids.uuid1000, BleUuids.uuid1002, indicateCallback);
    }

    /**
     * Responses are forwarded to whatever the indicateCallback field holds when they arrive, so a
     * later call also redirects earlier subscriptions. Code 0 starts, -1 reports an error and
     * other codes are ignored. Does nothing before init.
     */
    public void indicateCharacteristic(String mac, String service, String characterUUID, BleCharacteristicCallback callback) {
        if (client == null) {
            return;
        }
        indicateCallback = callback;

        client.registerNotify(mac, UUID.fromString(service), UUID.fromString(characterUUID), new NotifyResponse() {
            @Override
            public void onResponse(int code) {
                if (code == 0) {
                    if (indicateCallback != null) {
                        indicateCallback.onNotifyStart();
                    }
                } else if (-1 == code) {
                    if (indicateCallback != null) {
                        indicateCallback.onNotifyError(code);
                    }
                }
            }

            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                if (indicateCallback != null) {
                    indicateCallback.onNotifyData(value);
                }
            }
        });
    }

    // 写入特征值
    public void writeCharacteristic(String mac, String service, String characterUUID, byte[] data,
                                    BleWriteCallback callback) {
        logError("write inside data" + Arrays.toString(data));
        if (client == null) {
            return;
        }

        writeCallback = callback;
        client.write(mac, UUID.fromString(service), UUID.fromString(characterUUID), data, new WriteResponse() {
            @Override
            public void onResponse(int code) {
                if (code == 0) {
                    if (writeCallback != null) {
                        writeCallback.onWriteComplete();
                    }
                } else {
                    if (writeCallback != null) {
                        writeCallback.onWriteStatus(code);
                    }
                }
            }
        });

    }

    // 写入数据
    public void writeData(String mac, final byte[] data) {
        logError("write data" + Arrays.toString(data));
        writeCharacteristic(mac, BleUuids.uuid1000, BleUuids.uuid1001, data, new BleWriteCallback() {
            @Override
            public void onWriteStatus(int code) {
                logError("writeFailure " + Arrays.toString(data));
                if (isHistory) {
                    deliverHistory(null);
                }
            }

            @Override
            public void onWriteComplete() {
                logError("onWriteSuccess " + Arrays.toString(data));
            }
        });

    }

    /**
     * A null or empty list becomes a history result with a null list; nothing is sent while no
     * data callback is set.
     */
    public void deliverHistory(List<DataPoint> list) {
        if (list == null || list.isEmpty()) {
            HistoryData historyData = new HistoryData();
            historyData.isHistory = true;
            historyData.list = null;
            if (dataCallback != null) {
                dataCallback.onHistoryReceived(historyData);
            }
        } else {
            if (dataCallback != null) {
                HistoryData historyData = new HistoryData();
                historyData.isHistory = true;
                historyData.list = list;
                dataCallback.onHistoryReceived(historyData);
            }
        }
    }

    /**
     * Zero or negative timestamps and calls made before a context is set are ignored.
     */
    public void saveUploadTimestamp(long timeStamp) {
        if (timeStamp <=0) {
            return;
        }
        if (context == null) {
            return;
        } else {
            PrefsStore.INSTANCE.saveLong("uploadTimeStamp", timeStamp, context);
        }
    }

    /**
     * Set by startMeasurement; decides whether records are buffered and whether a failed write or
     * subscription ends the read.
     */
    private boolean isHistory;

    /**
     * Must run before the other methods: until it does, client is null and most calls return at
     * once. Here the client gets only the notify listener; connect registers the connection
     * listener for each address.
     */
    public void init(Context ctx) {
        searchResults = new ArrayList<>();
        context = ctx;
        client = createClient(ctx);

        searchListener = new SearchListener() {
            @Override
            public void onDeviceFound(SearchResult result) {
                if (searchResults == null) {
                    return;
                }
                // Devices whose name lacks the fixed substring are dropped before being stored or
                // reported.
                if (!result.getName().contains("Bioland-BGM")) {
                    return;
                }
                // Only new results are stored, by SearchResult equality, but the callback still
                // hears every repeat.
                if (!searchResults.contains(result)) {
                    searchResults.add(result);
                }
                if (searchCallback != null) {
                    searchCallback.onDeviceFound(result);
                }
            }

            @Override
            public void onSearchStarted() {
                if (searchCallback != null) {
                    searchCallback.onSearchStarted();
                }
            }

            @Override
            public void onSearchStopped() {

                if (searchCallback != null) {
                    searchCallback.onSearchStopped();
                }
            }

            @Override
            public void onSearchCanceled() {

                if (searchCallback != null) {
                    searchCallback.onSearchCanceled();
                }
            }
        };

        connectStatusListener = new ConnectStatusListener() {
            @Override
            public void onConnectStatusChanged(String mac, int status) {

                // Status 16 is handled as connected and 32 as disconnected; other values are
                // ignored.
                if (status == 16) {
                    logError("onConnectStatusChanged state connected");
                    isConnected = true;
                } else if (status == 32) {
                    logError("onConnectStatusChanged state disconnected");
                    isConnected = false;
                    // Records gathered so far are delivered before the connect callback hears of
                    // the error, so a partial history read still reaches the data callback.
                    if (historyData != null && !historyData.isEmpty()) {
                        deliverHistory(historyData);
                        historyData.clear();
                    }
                    if (connectCallback != null) {
                        connectCallback.onError(mac);
                    }
                }
            }
        };
        notifyListener = new NotifyListener() {

            @Override
            public void onNotifyChanged(String mac, int status) {

            }
        };
        client.registerNotifyListener(notifyListener);

        bluetoothStateListener = new BluetoothStateListener() {
            @Override
            public void onBluetoothStateChanged(boolean enabled) {
                // Reports onConnected only when the adapter turns on.
                if (connectedCallback != null && enabled) {
                    connectedCallback.onConnected();
                }
            }
        };
    }

    public boolean isBluetoothSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    private void logError(String msg) {
        Log.e("ZBleManager", msg);
    }

    public void startSearch(BleSearchCallback callback) {
        if (client == null) {
            return;
        }
        searchCallback = callback;

        // Three LE scans of 3000 ms, then a 5000 ms classic scan and a 2000 ms LE scan, in the
        // order of the builder calls.
        SearchRequest request = new SearchRequest.Builder().searchBluetoothLeDevice(3000, 3)
                .searchBluetoothClassicDevice(5000).searchBluetoothLeDevice(2000).build();
        // searchListener is null after releaseConnection, so no search runs until init runs again.
        if (searchListener != null) {
            client.search(request, searchListener);
        }
    }

    public void setContext(Context ctx) {
        if (ctx != null) {
            context = ctx;
        }
    }

    public void stopSearch() {
        if (client != null) {
            client.stopSearch();
        }
    }

    /**
     * Returns -1 if there is no adapter or it is off, -2 if either location permission is missing,
     * and 0 when Bluetooth is on and both are granted.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public int checkBluetoothState(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        boolean bluetoothEnabled = bluetoothManager != null
                && bluetoothManager.getAdapter() != null
                && bluetoothManager.getAdapter().isEnabled();
        if (!bluetoothEnabled) {
            return -1;
        }
        boolean locationGranted = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return locationGranted ? 0 : -2;
    }

    @SuppressLint("CheckResult")
    public void connect(final String mac, BleConnectCallback callback) {
        if (isConnecting) {
            return;
        }
        isConnecting = true;
        logError("connect start mac:" + mac);
        if (client == null) {
            isConnecting = false;
            return;
        }
        this.macAddress = mac;

        PrefsStore.INSTANCE.saveString("bound_address", mac, context);
        this.connectCallback = callback;
        connectDisposable = Observable.timer(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // Up to 3 connect and 3 service-discovery retries, each with a 5000 ms
                        // timeout.
                        BleConnectOptions.Builder builder = new BleConnectOptions.Builder();
                        builder.setConnectRetry(3);
                        builder.setConnectTimeout(5000);
                        builder.setServiceDiscoverRetry(3);
                        builder.setServiceDiscoverTimeout(5000);
                        BleConnectOptions options = builder.build();
                        if (connectCallback != null) {
                            connectCallback.onStart();
                        }
                        client.connect(mac, options, new ConnectResponse() {
                            @Override
                            public void onResponse(int code, BleGattProfile profile) {
                                isConnecting = false;
                                if (code == 0) {
                                    if (connectCallback != null) {
                                        logError("connect success");
                                        connectCallback.onProfile(code, profile, mac);
                                    }
                                } else {
                                    logError("connect failed");
                                    if (connectCallback != null) {
                                        connectCallback.onFinish();
                                    }
                                }
                            }
                        });
                    }
                });

        // Registered right away, before the delayed connect starts, so status changes for this
        // address reach the listener from the first attempt.
        client.registerConnectStatusListener(mac, connectStatusListener);
    }

    public void disconnect(String mac) {
        logError("disconnectDevice mac:" + mac);
        if (client != null) {
            client.disconnect(mac);
        }
    }

    /**
     * Does nothing when no device was connected or after releaseConnection cleared the address.
     */
    public void disconnectCurrentDevice() {
        if (TextUtils.isEmpty(macAddress)) {
            return;
        }

        disconnect(macAddress);
    }


    /**
     * Stops search, clears pending client requests and cached characteristics, unregisters
     * listeners and unsubscribes, then drops every callback so late responses reach no old
     * receiver. Init must run again before searching.
     */
    public void releaseConnection(String mac) {
        if (client != null) {
            client.stopSearch();
            client.clearRequest(mac, 1);
            client.clearRequest(mac, 2);
            client.clearRequest(mac, 4);
            client.clearCharacteristicCache(mac);
            client.unregisterConnectStatusListener(mac, connectStatusListener);
            client.unregisterNotifyListener(notifyListener);
            client.unregisterBluetoothStateListener(bluetoothStateListener);
        }

        stopIndicate(mac, BleUuids.uuid1000, BleUuids.uuid1002);
        if (connectStatusListener != null) {
            connectStatusListener = null;
        }
        if (notifyListener != null) {
            notifyListener = null;
        }
        if (searchCallback != null) {
            searchCallback = null;
        }
        if (connectCallback != null) {
            connectCallback = null;
        }
        if (indicateCallback != null) {
            indicateCallback = null;
        }
        if (writeCallback != null) {
            writeCallback = null;
        }

        if (searchListener != null) {
            searchListener = null;
        }
        if (dataCallback != null) {
            dataCallback = null;
        }
        if (savedSearchCallback != null) {
            savedSearchCallback = null;
        }

        // The buffer is cleared and dropped only when it holds records.
        if (historyData != null && !historyData.isEmpty()) {
            historyData.clear();
            historyData = null;
        }

        searchResults = null;
        macAddress = null;
        isHistory = false;

        // Cancels a connect still waiting on its timer and frees the connect guard.
        if (connectDisposable != null) {
            connectDisposable.dispose();
            isConnecting = false;
        }
    }

    /**
     * The stored address is used to disconnect and release before releaseConnection sets it to
     * null. Without a context nothing happens, not even a disconnect.
     */
    public void unbind() {
        if (context == null) {
            return;
        }
        disconnectCurrentDevice();
        PrefsStore.INSTANCE.remove("bound_address", context);
        releaseConnection(macAddress);
    }

    /**
     * Unsubscribes and ignores the result; startIndicate calls it first so a new subscription
     * replaces the old one.
     */
    public void stopIndicate(String mac, String serviceUid, String notifyUid) {

        if (client == null) {
            return;
        }

        client.unnotify(mac, UUID.fromString(serviceUid), UUID.fromString(notifyUid), new UnnotifyResponse() {
            @Override
            public void onResponse(int code) {

            }
        });
    }
}
