/*
 * Finds one nearby InBody device over Bluetooth and reports its address and name to a listener. It
 * uses classic discovery or an LE scan, chosen by the model string. Most state is static and
 * shared. startScan resets it and calls setScanning, which starts the radio and, outside legacy
 * mode, posts a 3-second check. Accepted hits from either callback go through updateDeviceList.
 * When the check fires, onScanTimeout retries with a shifted RSSI bound, reports the single
 * device, or gives up. Each outcome ends in finishScan, which stops the radio, clears pending
 * tasks and calls the listener.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calretix.inbodysdk.IB_BTDeviceInfo;

import crypto.aes.AesDecryptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BLE 扫描管理器。
 *
 * 负责 InBody 设备的蓝牙扫描流程，包括：
 * 1. 标准 BLE 扫描（LeScanCallback）：适用于 InBodyBand2 等普通 BLE 设备；
 * 2. 经典蓝牙 Discovery 扫描（ACTION_FOUND）：适用于 InBodyH20、InLabActive；
 * 3. 扫描到设备时回调设备信息列表；
 * 4. 扫描失败时做有限次重试（调整 rssiBase 阈值）；
 * 5. 支持手动取消扫描（cancelScan）和主动选择设备（onDeviceSelected）。
 *
 * 通过 getInstance() 获取单例实例。
 */
public class BleScanManager {

    /** 单例实例 */
    public static BleScanManager instance = null;

    /** 当前是否正在扫描 */
    public static boolean running = false;

    /** 扫描结果回调接口 */
    public interface ScanListener {
        /** 扫描到设备列表更新时调用 */
        void onDevicesUpdated(List<IB_BTDeviceInfo> devices);

        /** 扫描结束（成功或失败）时调用 */
        void onResult(JSONObject result);

        /** 主动取消扫描时调用 */
        void onCancel(JSONObject result);
    }

    /**
     * Shared by every instance and called without a null check from updateDeviceList, finishScan
     * and the timeout task, so setListener must run before startScan; the constructor resets it to
     * null.
     */
    public static ScanListener listener = null;

    /** 当前目标设备型号，用于过滤扫描到的设备 */
    public static String deviceModel = null;

    /** 当前 Activity/Context */
    public Context context;

    /** 蓝牙适配器 */
    public static BluetoothAdapter bluetoothAdapter;

    /** 主线程 Handler，用于延时任务（如扫描超时检测） */
    public static Handler handler;

    /**
     * Kept index-aligned with deviceInfos so position i in both lists refers to the same address;
     * onScanTimeout picks its outcome from this list's size alone.
     */
    public static List<BluetoothDevice> devices;
    public static List<IB_BTDeviceInfo> deviceInfos;
    /**
     * Wraps the same list object as devices, so it sees every change; startScan builds a new one
     * each time.
     */
    public DeviceListAdapter deviceAdapter;

    /**
     * RSSI 信号强度下限基准值。
     * 重试时根据扫描结果下调（放宽）或上调（收窄）。
     */
    public static int rssiBase = 0;

    /** 扫描失败累计次数，超过上限后上报错误码 */
    public static int failCount = 0;

    /** 各设备地址对应的最近一次 RSSI */
    public static Map<String, Integer> rssiByAddress;

    /**
     * 标准 BLE 扫描回调实现。
     *
     * 对每个扫描到的设备进行过滤后，解析广播数据，
     * 然后调用 updateDeviceList() 上报设备。
     */
    public BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The accepted signal window is rssiBase − 100 to 0 dBm: with rssiBase 0 a −95 reading
            // passes, and after one empty round (rssiBase −7) the floor drops to −107.
            if (getDeviceModel().equals("InLabActive")) {
                // InLabActive 设备：按信号强度和设备名（型号名或 BM+SR）过滤
                if (rssi >= (getRssiBase() - 100) && rssi <= 0
                        && (getDeviceModel().equals(device.getName())
                            || "BM+SR".equals(device.getName())
                            )
                        ) {
                    // 解析广播数据
                    String sdkVersion = decodeScanRecord(scanRecord, device.getAddress());
                    // Repeated advertisements from one address replace its entry instead of adding
                    // a second one.
                    updateDeviceList(device, rssi, sdkVersion);
                }
            } else {
                // 普通 BLE 设备：按信号强度和设备名过滤
                if (rssi >= (getRssiBase() - 100) && rssi <= 0
                        && ((getDeviceModel().equals(device.getName()) || ("InBodyBand2".equals(getDeviceModel()) && device.getName() != null && device.getName().contains(getDeviceModel())))
                        || (getDeviceModel().contains("InBodyH20") && device.getName() != null && device.getName().contains("InBodyH20")))
                        ) {
                    // 解析广播数据
                    String sdkVersion = decodeScanRecord(scanRecord, device.getAddress());
                    // Besides an exact name match, InBodyBand2 accepts any name containing the
                    // model, and any model containing InBodyH20 accepts any name containing
                    // InBodyH20; a null name fails every test because the null checks come before
                    // contains.
                    updateDeviceList(device, rssi, sdkVersion);
                }
            }
        }
    };

    public static boolean useDiscovery;

    /**
     * 经典蓝牙 Discovery 广播接收器。
     * 监听 ACTION_FOUND 广播，处理经典蓝牙设备扫描结果。
     */
    public final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The device extra is read before the action is checked; BOND_STATE_CHANGED and
            // DISCOVERY_FINISHED also arrive through the filter but fail the check below and cause
            // no change.
            BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            if ("android.bluetooth.device.action.FOUND".equals(action)) {

                // A missing RSSI extra yields Short.MIN_VALUE (−32768), far below the lowest floor
                // reached while scanning (rssiBase −42 after six empty rounds, floor −142), so
                // such results are dropped.
                short rssi = intent.getShortExtra("android.bluetooth.device.extra.RSSI", Short.MIN_VALUE);
                if (rssi >= (getRssiBase() - 100) && rssi <= 0
                        && ((getDeviceModel().equals(device.getName()) || ("InBodyBand2".equals(getDeviceModel()) && device.getName() != null && device.getName().contains(getDeviceModel())))
                        || (getDeviceModel().contains("InBodyH20") && device.getName() != null && device.getName().contains("InBodyH20")))
                        ) {
                    // Classic discovery gives no advertisement record to decode, so the version is
                    // stored as N/A.
                    updateDeviceList(device, rssi, "N/A");
                }
            }
        }
    };

    /**
     * 创建 Discovery 扫描所需的 IntentFilter。
     * 包含 ACTION_FOUND、ACTION_BOND_STATE_CHANGED、ACTION_DISCOVERY_FINISHED 广播。
     *
     * @return 用于注册 discoveryReceiver 的 IntentFilter
     */
    public static IntentFilter createDiscoveryFilter() {
        IntentFilter filter = new IntentFilter();
        // These strings are the values of BluetoothDevice.ACTION_FOUND,
        // BluetoothDevice.ACTION_BOND_STATE_CHANGED and
        // BluetoothAdapter.ACTION_DISCOVERY_FINISHED.
        filter.addAction("android.bluetooth.device.action.FOUND");
        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        return filter;
    }

    /** 获取单例实例（双重检查锁定，线程安全） */
    public static BleScanManager getInstance() {
        // The constructor resets the static running flag, listener and handler, so constructing
        // another instance directly would wipe state that this one shares.
        if (instance == null) {
            synchronized (BleScanManager.class) {
                if (instance == null) {
                    instance = new BleScanManager();
                }
            }
        }
        return instance;
    }

    public BleScanManager() {
        running = false;
        listener = null;
        // Every delayed task and every removeCallbacksAndMessages(null) here uses this main-looper
        // handler, so timeout checks run on the main thread.
        handler = new Handler(Looper.getMainLooper());
    }

    // --- 静态访问方法 ---

    public static BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static boolean isRunning() {
        return running;
    }

    public static ScanListener getListener() {
        return listener;
    }

    /**
     * Read by the callbacks and the timeout task; it is null before startScan, and every caller
     * dereferences it.
     */
    public static String getDeviceModel() {
        return deviceModel;
    }

    public static boolean isUseDiscovery() {
        return useDiscovery;
    }

    public static int getRssiBase() {
        return rssiBase;
    }

    /**
     * 超时处理逻辑。
     *
     * 分三种情况：
     * 1. 未发现任何设备（size < 1）：逐步降低 rssiBase 阈值并重试；
     * 2. 发现超过 1 个设备（size > 1）：逐步提高 rssiBase 阈值并重试；
     * 3. 发现恰好 1 个设备：直接上报该设备（reportFirstDevice()）。
     *
     * 若重试次数超过上限，构造失败 JSON 并调用 finishScan()。
     */
    public final void onScanTimeout() {
        JSONObject json;

        // failCount is shared by the empty and crowded cases, so any mix of the two still ends the
        // scan after seven failed rounds in total.
        if (devices.size() < 1) {
            // --- 情况 1：未发现任何设备 ---
            rssiBase -= 7; // 放宽信号强度下限，以发现更远距离的设备

            // Each empty round lowers the floor by 7 dBm: −107, −114 and on down to −142 after the
            // sixth, before the seventh empty round gives up.
            Log.i("IB_BleManager", "FAIL1," + rssiBase + "," + failCount);
            failCount++;

            // Retries happen while failCount is 1 to 6, giving at most seven 3-second rounds,
            // about 21 seconds, per mode.
            if (failCount < 7) {
                // 重试：重新启动扫描
                setScanning(true);
                return;
            }

            // 重试次数用尽，构造失败结果
            json = new JSONObject();
            try {
                json.put("IsSuccess", 0);
                json.put("ErrorCode", -4);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // An InBodyH20 that ran out of discovery rounds starts once more in LE mode with
            // offset and counter reset, discarding the JSON built above; since useDiscovery is now
            // false, a second exhaustion reaches finishScan with −4.
            if (useDiscovery && deviceModel.contains("InBodyH20")) {
                // InBodyH20 可额外尝试标准 BLE 扫描一轮
                rssiBase = 0;
                failCount = 0;
                useDiscovery = false;
                setScanning(true);
                return;
            }

            finishScan(json, -4);
        } else if (devices.size() > 1) {
            // --- 情况 2：发现多个设备，需要收窄范围 ---
            rssiBase += 3; // 提高信号强度阈值，仅保留近距离设备

            // Each crowded round raises the floor by 3 dBm (−97, −94, and so on), keeping only
            // stronger signals until at most one device passes.
            Log.i("IB_BleManager", "FAIL2," + rssiBase + "," + failCount);
            failCount++;

            if (failCount < 7) {
                // Clearing both lists means the next round counts only devices heard in the new
                // window.
                devices.clear(); // 清空已扫描列表，重新开始
                deviceInfos.clear();
                // rssiByAddress is left intact and still holds readings from earlier rounds.
                setScanning(true);
                return;
            }

            // 重试次数用尽
            json = new JSONObject();
            try {
                json.put("IsSuccess", 0);
                json.put("ErrorCode", -5);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // −5 means several devices still passed the filter after the last allowed round.
            finishScan(json, -5);
        } else {
            // --- 情况 3：恰好发现 1 个设备 ---
            reportFirstDevice(true);
        }
    }

    /**
     * 结束扫描的统一出口。
     *
     * 根据设备模型决定停止哪种扫描机制，然后通过 listener 回调通知调用方。
     * 若 running == false（已经手动停止），不重复回调。
     *
     * @param json    传给 listener 的结果 JSON
     * @param errorCode 结果码（为 4 时走 onCancel，其余走 onResult）
     */
    public final void finishScan(JSONObject json, int errorCode) {
        // Also drops any pending timeout, so no onScanTimeout runs after cancelScan or
        // onDeviceSelected has ended the scan.
        handler.removeCallbacksAndMessages(null); // 取消所有超时延时任务

        // 停止扫描
        if (deviceModel.contains("InBodyH20") || deviceModel.equals("InLabActive")) {
            if (useDiscovery) {
                bluetoothAdapter.cancelDiscovery();
            } else {
                bluetoothAdapter.stopLeScan(this.leScanCallback);
            }
            // Unregistered only while running is true, matching the registration startScan makes
            // for the same two model families.
            if (running) context.unregisterReceiver(discoveryReceiver);
        } else {
            bluetoothAdapter.stopLeScan(this.leScanCallback);
        }

        // running is cleared only on the cancel path (errorCode 4); codes 1, −4 and −5 all go to
        // onResult and leave it set, and nothing is reported once it is false.
        if (running && 4 == errorCode) {
            // 主动取消
            running = false;
            listener.onCancel(json);
        } else if (running) {
            // 扫描结束（成功或失败）
            listener.onResult(json);
        }
    }

    /**
     * Ends the scan with the caller's chosen device as the success result, whether or not it is in
     * the scanned list; scanning is stopped here and again inside finishScan.
     */
    public void onDeviceSelected(BluetoothDevice selectedDevice) {
        if (deviceModel.contains("InBodyH20") || deviceModel.equals("InLabActive")) {
            if (useDiscovery) {
                bluetoothAdapter.cancelDiscovery();
            } else {
                bluetoothAdapter.stopLeScan(this.leScanCallback);
            }
        } else {
            bluetoothAdapter.stopLeScan(this.leScanCallback);
        }

        JSONObject json = new JSONObject();
        try {
            json.put("IsSuccess", 1);
            json.put("ErrorCode", 0);
            json.put("EXTRA_DEVICE", selectedDevice.getAddress());
            json.put("EXTRA_NAME", selectedDevice.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finishScan(json, 1);
    }

    /**
     * 上报第一个（也是唯一一个）扫描到的设备。
     * 构造包含设备地址和名称的成功 JSON 并调用 finishScan()。
     */
    public final void reportFirstDevice(boolean isFirstDevice) {
        // Reached from onScanTimeout only when exactly one device is listed, so index 0 is that
        // device; with false nothing happens.
        if (isFirstDevice) {
            JSONObject json = new JSONObject();
            try {
                json.put("IsSuccess", 1);
                json.put("ErrorCode", 0);
                json.put("EXTRA_DEVICE", devices.get(0).getAddress());
                json.put("EXTRA_NAME", devices.get(0).getName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            finishScan(json, 1);
        }
    }

    /**
     * Writes the static field, so it replaces the listener for every user of this class.
     */
    public void setListener(ScanListener listener) {
        BleScanManager.listener = listener;
    }

    /** 为 true 时不启动 3 秒超时检测 */
    public static boolean legacyMode = false;

    /**
     * Needs a non-null adapter and a prior setListener. For InBodyH20 and InLabActive models it
     * registers discoveryReceiver, which finishScan unregisters. It resets offset, counter and
     * lists, sets useDiscovery so H20 begins with classic discovery, and starts the first 3-second
     * round.
     */
    public void startScan(String deviceModel, Context context, BluetoothAdapter bluetoothAdapter) {
        BleScanManager.deviceModel = deviceModel;
        this.context = context;
        legacyMode = false;

        if (BleScanManager.deviceModel.contains("InBodyH20") || BleScanManager.deviceModel.equals("InLabActive")) {
            this.context.registerReceiver(this.discoveryReceiver, createDiscoveryFilter());
        }
        BleScanManager.bluetoothAdapter = bluetoothAdapter;

        rssiBase = 0;
        failCount = 0;
        useDiscovery = true;

        devices = new ArrayList();
        deviceInfos = new ArrayList();
        deviceAdapter = new DeviceListAdapter(context, devices);
        rssiByAddress = new HashMap();
        running = true;

        setScanning(true);
    }

    /**
     * Same setup as startScan but with legacyMode on, so no 3-second check is posted: the radio
     * runs until cancelScan, onDeviceSelected or setScanning(false), and no automatic RSSI retries
     * happen.
     */
    public void startScanLegacy(String deviceModel, Context context, BluetoothAdapter bluetoothAdapter) {
        BleScanManager.deviceModel = deviceModel;
        this.context = context;
        legacyMode = true;

        if (BleScanManager.deviceModel.contains("InBodyH20") || BleScanManager.deviceModel.equals("InLabActive")) {
            this.context.registerReceiver(this.discoveryReceiver, createDiscoveryFilter());
        }
        BleScanManager.bluetoothAdapter = bluetoothAdapter;

        rssiBase = 0;
        failCount = 0;
        useDiscovery = true;

        devices = new ArrayList();
        deviceInfos = new ArrayList();
        deviceAdapter = new DeviceListAdapter(context, devices);
        rssiByAddress = new HashMap();
        running = true;

        setScanning(true);
    }

    /**
     * errorCode 4 routes this to onCancel with IsSuccess 1; if no scan is running the listener is
     * not called.
     */
    public void cancelScan() {
        JSONObject json = new JSONObject();
        try {
            json.put("IsSuccess", 1);
            json.put("ErrorCode", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finishScan(json, 4);
    }


    /**
     * 更新内部设备列表。
     *
     * 若设备已在列表中（通过 MAC 地址比对），则更新对应位置；
     * 若为新设备，则追加到列表。两种情况都会通知 listener（onDevicesUpdated）。
     *
     * @param device  扫描到的蓝牙设备
     * @param rssi    信号强度
     * @param sdkVer  从广播数据解析出的字符串
     */
    public final void updateDeviceList(BluetoothDevice device, final int rssi, String sdkVer) {
        boolean isExist = false; // 设备是否已在列表中

        // Linear search by MAC address; a match replaces the device and a fresh info object at the
        // same index, keeping both lists aligned.
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getAddress().equals(device.getAddress())) {
                devices.set(i, device);

                IB_BTDeviceInfo info = new IB_BTDeviceInfo();
                info.setDevice(device);
                info.setSdkVersion(sdkVer);
                deviceInfos.set(i, info);
                isExist = true;
                break;
            }
        }

        // Stored for every accepted hit, new or repeated, so the map keeps the latest reading per
        // address.
        rssiByAddress.put(device.getAddress(), rssi);

        if (!isExist) {
            devices.add(device);
            IB_BTDeviceInfo item = new IB_BTDeviceInfo();
            item.setDevice(device);
            item.setSdkVersion(sdkVer);
            deviceInfos.add(item);
            deviceAdapter.notifyDataSetChanged();
            // The listener gets the live deviceInfos list itself, so a crowded-round retry that
            // clears it also empties what the listener holds.
            listener.onDevicesUpdated(deviceInfos);
        } else {
            deviceAdapter.notifyDataSetChanged();
            listener.onDevicesUpdated(deviceInfos);
        }
    }

    /**
     * 解析 BLE 广播原始数据。
     *
     * - 取广播数据第 23~30 和 35~58 字节组成 32 字节，解密
     * - 解密数据第 21~26 字节被格式化为 MAC 形式的字符串（结果未使用）
     * - 若原始数据中有不少于 20 个零字节，认为数据无效，返回 "N/A"
     *
     * @param scanRecord 原始广播数据
     * @param deviceMac  设备系统报告的 MAC 地址
     * @return 解密数据第 27~30 字节组成的字符串，或 "N/A"（解析失败或数据无效）
     */
    public final String decodeScanRecord(byte[] scanRecord, String deviceMac) {
        String result = "N/A";
        try {
            // Bytes 23–30 fill positions 0–7 and bytes 35–58 fill 8–31, skipping 31–34; a record
            // shorter than 59 bytes throws here and the catch returns N/A.
            byte[] encrypted = new byte[32];
            for (int i = 23; i < 31; i++) {
                encrypted[i - 23] = scanRecord[i];
            }
            int j = 35;
            while (j < 59) {
                encrypted[(j - 35) + 8] = scanRecord[j];
                j++;
            }
            // Decryption runs before the zero check, so a record that fails to decrypt also
            // returns N/A through the catch.
            byte[] decrypt = AesDecryptor.decrypt(encrypted);

            int len = scanRecord.length;
            int zeroCount = 0;
            // Counts zeros over the whole raw record, not the 32 extracted bytes; 20 or more zeros
            // makes the record count as carrying no data.
            for (int i = 0; i < len; i++) {
                if (scanRecord[i] == 0) zeroCount++;
            }
            if (zeroCount >= 20) {
                return result; // 数据无效，返回 "N/A"
            }

            // 解密数据 21~26 位置格式化为 MAC 形式
            String address = "";
            for (int i = 21; i < 27; i++) {
                if (i != 26)
                    address = address + String.format(Locale.getDefault(), "%02X:", decrypt[i]);
                else
                    address = address + String.format(Locale.getDefault(), "%02X", decrypt[i]);
            }

            String sdkVersion = "";
            // Each of decrypted bytes 27–30 becomes one char, so 0x31 0x2E 0x30 0x35 gives "1.05";
            // a negative byte sign-extends to a char from U+FF80 to U+FFFF, and an array shorter
            // than 31 bytes throws and returns N/A.
            for (int i = 27; i < 31; i++) {
                sdkVersion += (char) decrypt[i];
            }
            result = sdkVersion;
            return result;
        } catch (Exception exception) {
            exception.printStackTrace();
            return result;
        }
    }

    /**
     * 设置或停止扫描。
     *
     * @param enable true = 启动扫描，false = 停止扫描
     *
     * 启动扫描流程：
     * 1. 非 legacy 模式下启动 3 秒延时任务：蓝牙适配器为空时上报错误，否则停止扫描并进入超时处理；
     * 2. InBodyH20 且 useDiscovery 为 false，或普通 BLE 设备：启动 LE 扫描；
     * 3. 其余 InBodyH20/InLabActive：启动 Discovery。
     *
     * 停止扫描流程：
     * 1. 停止 Discovery 或 LE 扫描；
     * 2. 调用 onScanTimeout() 处理最终结果。
     */
    public final void setScanning(boolean enable) {
        if (enable) {
            // === 启动扫描 ===
            if (!BleScanManager.legacyMode) {
                // 3 秒后停止扫描并进入超时处理
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A null adapter is reported as −4 through onResult without touching the
                        // radio or the retry counters.
                        if (getBluetoothAdapter() == null) {
                            // 蓝牙适配器为空，上报错误 -4
                            JSONObject json = new JSONObject();
                            try {
                                json.put("IsSuccess", 0);
                                json.put("ErrorCode", -4);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            getHandler().removeCallbacksAndMessages(null);
                            if (isRunning()) getListener().onResult(json);
                        } else {
                            // Stops the same mechanism the start branch below chose, so the list
                            // onScanTimeout counts is final for this round.
                            if (getDeviceModel().contains("InBodyH20") || getDeviceModel().equals("InLabActive")) {
                                if (!isUseDiscovery()) {
                                    getBluetoothAdapter().stopLeScan(leScanCallback);
                                } else {
                                    getBluetoothAdapter().cancelDiscovery();
                                }
                            } else {
                                getBluetoothAdapter().stopLeScan(leScanCallback);
                            }

                            // 停止扫描后进入超时处理
                            onScanTimeout();
                        }
                    }
                }, 3000);
            }

            // LE scanning serves an InBodyH20 model only after its discovery rounds are exhausted;
            // InLabActive always uses discovery here, and every other model always uses LE
            // scanning.
            if (!useDiscovery && deviceModel.contains("InBodyH20")) {
                bluetoothAdapter.startLeScan(this.leScanCallback);
            } else if (deviceModel.contains("InBodyH20") || deviceModel.equals("InLabActive")) {
                bluetoothAdapter.startDiscovery();
            } else {
                bluetoothAdapter.startLeScan(this.leScanCallback);
            }
        } else {
            // === 停止扫描 ===
            if (deviceModel.contains("InBodyH20") || deviceModel.equals("InLabActive")) {
                if (!useDiscovery) {
                    bluetoothAdapter.stopLeScan(this.leScanCallback);
                } else {
                    bluetoothAdapter.cancelDiscovery();
                }
            } else {
                bluetoothAdapter.stopLeScan(this.leScanCallback);
            }
            // Judges the round at once instead of waiting for the timer; a timer already posted in
            // non-legacy mode stays pending.
            onScanTimeout();
        }
    }

    /**
     * Adapter over the same devices list the scan fills; getCount and getItem read it directly,
     * and item ids are positions.
     */
    public class DeviceListAdapter extends BaseAdapter {
        public List<BluetoothDevice> devices;

        public DeviceListAdapter(Context context, List<BluetoothDevice> devices) {
            super();
            LayoutInflater.from(context);
            this.devices = devices;
        }

        public int getCount() {
            return this.devices.size();
        }

        public Object getItem(int i) {
            return this.devices.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View convertView, ViewGroup viewGroup) {
            return null;
        }

    }
}
