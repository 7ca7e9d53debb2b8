/*
 * Follows one scan session, identified by the id "qn-sdk-scan", through start, stop and failure
 * broadcasts. It also screens each discovered result before passing it to a ScanCallback. A start
 * clears the cache, sets the scanning flag and arms stopScanTask for the configured duration.
 * Results that pass the type, allow, SEB and one-to-one connection checks go to the broadcast,
 * kitchen or regular device callback. The cache decides whether repeat sightings are reported
 * again.
 */
package app.ble.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.NonNull;

import lib.scale.core.config.ScanConfigProvider;
import lib.scale.core.filter.ScanFilterUtils;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.out.QNBleBroadcastDevice;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNBleKitchenDevice;

import sdk.ble.device.api.BleDeviceManager;
import sdk.ble.device.api.ScanConfig;
import sdk.ble.device.listener.ScanCallback;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 类描述：扫描到设备时回调
 */
public class DeviceScanReceiver extends BroadcastReceiver implements
        AdvertiseStatusCallback {
    /**
     * Devices reported in the current session. The list is cleared on every start, stop and
     * failure, and matched by h() in indexOfDevice.
     */
    public List<QNBleDevice> devices;
    public Handler handler;
    public ScanCallback callback;
    public Context context;
    public ScanConfig mConfig;
    /**
     * Discovery broadcasts are ignored while this is false. It is set on start and cleared on stop
     * and failure.
     */
    public boolean scanning;
    /**
     * Removed whenever a session starts, stops or fails, and re-posted only on start, so at most
     * one timer is pending.
     */
    public Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public DeviceScanReceiver(@NonNull ScanCallback callback,
                              @NonNull Handler handler, @NonNull Context context) {
        this.devices = new CopyOnWriteArrayList<>();
        this.callback = callback;
        this.handler = handler;
        this.context = context;
        // The config is fetched once here and reused for every broadcast.
        mConfig = ScanConfigProvider.getInstance().getConfig();
    }

    /**
     * Linear search by h(). It returns -1 when no match exists, which storeDevice treats as an
     * append.
     */
    public final int indexOfDevice(QNBleDevice device) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).h().equals(device.h())) {
                return i;
            }
        }
        return -1;
    }

    public void stopScan() {
        BleScanService.stopScan(context, "qn-sdk-scan");
        // Also cancels any pending timer, so a direct call leaves no later automatic stop queued.
        handler.removeCallbacks(stopScanTask);
    }

    public final void storeDevice(QNBleDevice device, int index) {
        if (index > -1) {
            // An existing entry is replaced in place and keeps its position.
            this.devices.set(index, device);
        } else {
            this.devices.add(device);
        }
    }

    public final boolean isSebFiltered(ScanResult scanResult) {
        // seb对应的内部型号
        boolean sebModel = false;
        // 广播名是否匹配
        boolean sebBroadcast = false;
        String internalModel = ScaleBleUtils.decodeInternalModel(scanResult);
        // A model on the SEB list is filtered only if its local name is also exactly "QN-Scale".
        if (Arrays.asList(BleConst.SEB_INTERNAL_MODEL_LIST).contains(
                internalModel)) {
            sebModel = true;
            sebBroadcast = scanResult.getLocalName().equals(
                    "QN-Scale");
        }
        // SEB内部型号且广播名匹配时需要过滤
        return sebModel && sebBroadcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        switch (action) {
            case "action_start_scan":
                String startScanId = intent.getStringExtra("extra_scan_id");
                if (null == startScanId || !startScanId.equals("qn-sdk-scan")) {
                    return;
                }
                scanning = true;
                this.devices.clear();
                this.callback.onStartScan();
                handler.removeCallbacks(stopScanTask);
                int scanDuration = mConfig.getDuration();
                // Zero disables the automatic stop; any other value below 3000 ms is raised to
                // 3000. Example: 1500 becomes 3000, 5000 stays 5000, and 0 posts no timer.
                if (scanDuration != 0 && scanDuration < 3 * 1000) {
                    scanDuration = 3 * 1000;
                }
                if (scanDuration != 0) {
                    handler.postDelayed(stopScanTask, scanDuration);
                }
                QNLogUtils.log("DeviceReceiver", "开始扫描，清除设备缓存");
                break;
            case "action_stop_scan":
                String stopScanId = intent.getStringExtra("extra_scan_id");
                if (null == stopScanId || !stopScanId.equals("qn-sdk-scan")) {
                    return;
                }
                this.devices.clear();
                this.callback.onStopScan();
                scanning = false;
                handler.removeCallbacks(stopScanTask);
                QNLogUtils.log("DeviceReceiver", "停止扫描，清除设备缓存");
                break;
            case "action_scan_fail":
                scanning = false;
                this.devices.clear();
                handler.removeCallbacks(stopScanTask);
                int failType = intent.getIntExtra("extra_scan_fail_type", 0);
                // Fail type 6 still ends the session and clears the cache, but it is neither
                // reported nor logged.
                if (failType != 6) {
                    this.callback.onScanFail(failType);
                    QNLogUtils.companyLog("DeviceReceiver", "扫描反馈码:" + failType);
                }
                break;
            case "action_device_appear":
                if (!scanning) {
                    return;
                }
                ScanResult result = intent.getParcelableExtra("extra_device_appear");
                if (result == null) {
                    QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--scanResult==null");
                    return;
                }
                QNBleDevice device = BleDeviceManager.getInstance().createDevice();
                // A result must be a QN scale, another scale or another device, and it must also
                // pass the allow check.
                if ((!ScaleBleUtils.isQNScale(result) && !ScanFilterUtils.isOtherScale(result) &&
                        !ScanFilterUtils.isOtherDevice(result))
                        || !ScanFilterUtils.isAllowedDevice(result)) {
                    return;
                }
                if (isSebFiltered(result)) {
                    QNLogUtils.logAndWrite("DeviceReceiver", "SEB设备，需要过滤，不回调当前连接设备");
                    return;
                }
                if (ScaleBleUtils.checkoutBroadCastConnected(result)) {
                    QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver一对一广播秤已被连接，不回调当前连接设备");
                    return;
                }
                device.e(result);
                int deviceIndex = indexOfDevice(device);

                if (mConfig == null) {
                    QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--mQNConfig==null");
                    return;
                }
                // Type 120 is reported as a broadcast device and then falls through to the regular
                // flow, so it can also reach onDeviceDiscover. Types 130 and 170 go only to
                // onKitchenDeviceDiscover, with the flag passed true only for 170.
                if (device.g() == 120) {
                    QNBleBroadcastDevice bleDevice = new QNBleBroadcastDevice();
                    bleDevice.c(context, result);
                    this.callback.onBroadcastDeviceDiscover(bleDevice);
                } else if (device.g() == 130 || device.g() == 170) {
                    QNBleKitchenDevice kitchenDevice =
                            new QNBleKitchenDevice();
                    kitchenDevice.h(device.g() == 170);
                    kitchenDevice.c(result, device.g() == 170);
                    this.callback.onKitchenDeviceDiscover(kitchenDevice);
                    return;
                }
                // With duplicates allowed, each sighting replaces its cached entry and is reported
                // again; otherwise only uncached keys are stored and reported. Either way, a
                // device is reported only if filtering is off or k() returns true.
                if (mConfig.isDuplicateAllowed()) { // 已缓存的设备也回调
                    if (!mConfig.isFilterEnabled()
                            || device.k()) {
                        storeDevice(device, deviceIndex);
                        callback.onDeviceDiscover(device);
                    }
                } else { // 只回调未缓存的设备
                    if (deviceIndex == -1) {
                        if (!mConfig.isFilterEnabled()
                                || device.k()) {
                            storeDevice(device, deviceIndex);
                            callback.onDeviceDiscover(device);
                        }
                    }
                }
                QNLogUtils.logAndWrite("DeviceReceiver", "扫描到的设备："
                        + device.h() + "--"
                        + device.f());
                break;
        }

    }

    /**
     * Advertising start results are not acted on; both callbacks are empty.
     */
    @Override
    public void onStartSuccess() {

    }

    @Override
    public void onStartFailure() {

    }
}
