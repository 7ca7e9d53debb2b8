// Stand-in for the QN scale SDK's scan service, over android.bluetooth's LE scanner. It tells
// the SDK's scan receiver through local broadcasts: "action_start_scan" and "action_stop_scan"
// with "extra_scan_id", one "action_device_appear" per advertisement with "extra_device_appear"
// (a ScanResult), and "action_scan_fail" with "extra_scan_fail_type" (1 Bluetooth off, 2 no BLE,
// 3 scanner error, 4 no Bluetooth permission).
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleScanService {
    private static final Map<String, ScanCallback> scans = new HashMap<>();

    public static void startScan(Context context, String scanId) {
        startScan(context, scanId, false);
    }

    public static void startScan(Context context, String scanId, boolean passive) {
        Context app = context.getApplicationContext();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            fail(app, 2);
            return;
        }
        if (!adapter.isEnabled()) {
            fail(app, 1);
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            fail(app, 3);
            return;
        }
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                send(app, new Intent("action_device_appear").putExtra("extra_device_appear", toResult(result)));
            }

            @Override
            public void onScanFailed(int errorCode) {
                synchronized (scans) {
                    scans.remove(scanId);
                }
                fail(app, 3);
            }
        };
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(passive ? ScanSettings.SCAN_MODE_OPPORTUNISTIC : ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            ScanCallback previous;
            synchronized (scans) {
                previous = scans.put(scanId, callback);
            }
            if (previous != null) {
                scanner.stopScan(previous);
            }
            scanner.startScan(null, settings, callback);
        } catch (SecurityException e) {
            synchronized (scans) {
                scans.remove(scanId);
            }
            fail(app, 4);
            return;
        }
        send(app, new Intent("action_start_scan").putExtra("extra_scan_id", scanId));
    }

    public static void stopScan(Context context, String scanId) {
        ScanCallback callback;
        synchronized (scans) {
            callback = scans.remove(scanId);
        }
        if (callback == null) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        try {
            if (scanner != null) {
                scanner.stopScan(callback);
            }
        } catch (SecurityException | IllegalStateException ignored) {
        }
        send(context.getApplicationContext(), new Intent("action_stop_scan").putExtra("extra_scan_id", scanId));
    }

    private static ScanResult toResult(android.bluetooth.le.ScanResult result) {
        ScanRecord record = result.getScanRecord();
        List<String> uuids = new ArrayList<>();
        String name = null;
        byte[] manufacturer = null;
        if (record != null) {
            name = record.getDeviceName();
            if (record.getServiceUuids() != null) {
                for (ParcelUuid uuid : record.getServiceUuids()) {
                    uuids.add(uuid.toString().toLowerCase());
                }
            }
            if (record.getManufacturerSpecificData() != null && record.getManufacturerSpecificData().size() > 0) {
                manufacturer = record.getManufacturerSpecificData().valueAt(0);
            }
        }
        return new ScanResult(result.getDevice().getAddress(), name, result.getRssi(), uuids, manufacturer);
    }

    private static void fail(Context context, int type) {
        send(context, new Intent("action_scan_fail").putExtra("extra_scan_fail_type", type));
    }

    private static void send(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
