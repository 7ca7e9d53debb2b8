/*
 * Runs a bound, sticky Android service that scans for bonded glucose meters over Bluetooth LE,
 * connects to one, and downloads its stored readings into the shared records map. A scan match or
 * a connect broadcast leads to connectDevice. The GATT callback then drives a chain in which each
 * completed step starts the next: service discovery, software-version read, serial read, RACP
 * indication, measurement and context notifications, time sync, record count and finally the
 * record request. Progress, counts and errors leave the service as broadcasts that carry at most
 * one string extra. The stored IS_AUTO_DOWNLOAD flag decides at several points whether the chain
 * goes on by itself or stops after announcing the step. The gatt client, the characteristic
 * handles, readComplete and timeSyncCount are shared between the scan callbacks, the GATT callback
 * and the public request methods.
 */
package com.albemex.standard.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.eltalix.obdetor.R;
import com.tencent.mars.xlog.CCLogger;

import meter.ble.glucose.common.BleUtils2;
import meter.ble.glucose.common.GlucoseGattAttributes;
import meter.ble.glucose.common.GlucoseRecord;
import meter.ble.glucose.common.GlucoseScanFilter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

public class GlucoseBleService extends Service {
    /**
     * Keyed by the sequence number the meter reports, so a context packet can find the measurement
     * it belongs to. It is static, so every instance and every getRecords caller sees the same map
     * until releaseResources clears it.
     */
    public static final SparseArray<GlucoseRecord> records = new SparseArray<>();
    public ScheduledExecutorService scheduler;
    /**
     * Set once startScan has run, so stopScan only tries to stop a scan that was started; stopScan
     * clears it again after stopping.
     */
    public boolean scanning = false;
    /**
     * Guards the Lollipop scan callback: while it is true, further matching advertisements are
     * ignored. It is cleared by startScan, by a failed or lost connection, and by connectDevice
     * returning false.
     */
    public boolean connecting;
    /**
     * Keeps INTENT_BLE_READ_COMPLETED to one announcement per session. resetState clears it after
     * discovery, and a disconnect or the automatic-mode RACP completion response sets it.
     */
    public boolean readComplete = false;
    /**
     * Counts the time writes made by writeCurrentTime. startTimeSync and resetState zero it, and
     * the time-notification handler stops re-syncing once it reaches 3.
     */
    public int timeSyncCount;
    public String[] versionParts;
    /**
     * First dot-separated part of the software revision string; for example, "1.04" gives 1. This
     * number decides whether the download continues.
     */
    public int majorVersion;
    /**
     * Read from the meter after the version check. It keys the last stored sequence number, and
     * while it is null the automatic record request is skipped.
     */
    public String serialNumber;
    /**
     * Address passed to the last connectGatt. A later connectDevice for the same address reuses
     * gatt through connect() instead of opening a new client.
     */
    public String connectedAddress;
    /**
     * Stays null when the device lacks BLE, in which case connectDevice returns false at once.
     */
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothManager bluetoothManager;
    /**
     * Client of the current connection, set by connectDevice and again when the link comes up. The
     * request methods write through it and broadcast an error when it is null.
     */
    public BluetoothGatt gatt;
    /**
     * Handles found by onServicesDiscovered. clearCharacteristics nulls them before each discovery
     * so that handles from an earlier session are not reused.
     */
    public BluetoothGattCharacteristic measurementChar;
    public BluetoothGattCharacteristic contextChar;
    public BluetoothGattCharacteristic racpChar;
    public BluetoothGattCharacteristic serialChar;
    public BluetoothGattCharacteristic softwareVersionChar;
    /**
     * Holds either the current-time characteristic or the secondary one. While it is null, the
     * clock is set through the RACP characteristic instead.
     */
    public BluetoothGattCharacteristic currentTimeChar;
    /**
     * Returned from onBind so that clients in the same process can call the public methods
     * directly.
     */
    public final IBinder binder = new LocalBinder();
    /**
     * Built lazily by createScanCallback on Lollipop and later. It stays null while
     * coarse-location permission is missing.
     */
    public ScanCallback scanCallback;

    /**
     * Registered by connectDevice for bond-state changes. Events for any device other than the one
     * behind gatt are ignored.
     */
    public BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            if (device != null && gatt != null) {
                if (!device.getAddress().equals(gatt.getDevice().getAddress())) {
                    return;
                }
                // Finishing the bond starts a fresh service discovery, so the setup chain runs
                // again on the bonded link.
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    gatt.discoverServices();
                } else if (bondState == BluetoothDevice.BOND_NONE) {
                    broadcastEvent("air.SmartLog.android.ble.BLE_BOND_NONE", "");
                }
            }
        }
    };
    /**
     * Scan path for releases before Lollipop. Unlike the newer callback it has no connecting
     * guard, so every matching advertisement from a bonded meter calls connectDevice.
     */
    public BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        // implementation of the BluetoothAdapter.LeScanCallback();
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            try {
                if (device != null) {
                    // The raw advertisement bytes decide whether this is a supported meter, and
                    // only meters that are already bonded are connected. Any exception from the
                    // check or the connect is discarded.
                    if (GlucoseScanFilter.matches(scanRecord)) {
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            connectDevice(device.getAddress());
                        }
                    }
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }
    };

    /**
     * Lists the four actions that controlReceiver handles; onCreate registers the receiver with
     * this filter.
     */
    public static IntentFilter createFilter() {
        IntentFilter controlFilter = new IntentFilter();
        controlFilter.addAction("com.albemex.standard.ble.BLE_CONNECTED_DEVICE");
        controlFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        controlFilter.addAction("com.albemex.standard.ble.INTENT_ACTIVITY_RESUME");
        controlFilter.addAction("com.albemex.standard.ble.INTENT_ACTIVITY_PAUSE");
        return controlFilter;
    }

    /**
     * Runs on the Bluetooth callback thread and moves the connection through the setup chain. Each
     * callback inspects the characteristic or descriptor that completed and issues the next
     * request.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // implements the callback methods o the BluetoothGattCallback();

        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("onConnectionStateChange", "gatt = " + gatt.getDevice().getName() + "status  = " + status + "newState = " + newState);
            if (status == 133 || status == 129) {
                // the attempt failed: the next advertisement of the meter may connect again
                connecting = false;
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {

                gatt.getDevice().getName();
                // Scanning stops once a link is up, so the scan callback does not attempt a second
                // connection; a later disconnect restarts it.
                stopScan();

                // In manual mode the UI is told that the scan stopped; automatic mode sends no
                // broadcast here.
                if (!BleUtils2.getBoolean(getApplicationContext(),
                        "com.albemex.standard.ble.IS_AUTO_DOWNLOAD")) {
                    broadcastEvent("com.albemex.standard.ble.INTENT_STOP_SCAN", "");
                }
                // Keeps the client that actually connected, which later writes use and the bond
                // receiver compares against.
                GlucoseBleService.this.gatt = gatt;
                gatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connecting = false;
                // A link lost before the download finished still ends the session with one
                // completion broadcast, so listeners waiting for it are released.
                if (!readComplete) {
                    broadcastEvent("air.SmartLog.android.ble.INTENT_BLE_READ_COMPLETED", "");
                    readComplete = true;
                }

                // In manual mode the client is also disconnected and the UI is told. In both modes
                // scanning restarts, so the meter is picked up again on its next advertisement.
                if (!BleUtils2.getBoolean(getApplicationContext(),
                        "com.albemex.standard.ble.IS_AUTO_DOWNLOAD")) {
                    disconnectDevice();
                    broadcastEvent("air.SmartLog.android.ble.INTENT_BLE_DEVICE_DISCONNECTED", "");
                }
                restartScanning();
            }

        }

        // Maps the discovered services to characteristic handles, then starts the chain with the
        // software-version read. Without that characteristic nothing further is requested on this
        // connection.
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {

                // Handles and session state are reset first because discovery also reruns after
                // bonding and on a reused client.
                clearCharacteristics();

                resetState();
                for (BluetoothGattService service : gatt.getServices()) {

                    if (GlucoseGattAttributes.GLUCOSE_SERVICE.equals(service.getUuid())) {
                        measurementChar = service.getCharacteristic(GlucoseGattAttributes.GLUCOSE_MEASUREMENT_CHAR);
                        contextChar = service.getCharacteristic(GlucoseGattAttributes.GLUCOSE_CONTEXT_CHAR);
                        racpChar = service.getCharacteristic(GlucoseGattAttributes.RACP_CHAR);
                    } else if (GlucoseGattAttributes.DEVICE_INFO_SERVICE.equals(service.getUuid())) {
                        serialChar = service.getCharacteristic(GlucoseGattAttributes.SERIAL_NUMBER_CHAR);
                        softwareVersionChar = service.getCharacteristic(GlucoseGattAttributes.SOFTWARE_REVISION_CHAR);
                    } else if (GlucoseGattAttributes.CURRENT_TIME_SERVICE.equals(service.getUuid())) {
                        // Notification is only switched on locally here; the descriptor write that
                        // tells the meter comes later, in enableCurrentTimeNotification. Both time
                        // services assign the same field, so if a meter exposes both, the one
                        // listed later by getServices wins.
                        currentTimeChar = service
                                .getCharacteristic(GlucoseGattAttributes.CURRENT_TIME_CHAR);
                        if (currentTimeChar != null)
                            gatt.setCharacteristicNotification(currentTimeChar, true);
                    } else if (GlucoseGattAttributes.SECONDARY_TIME_SERVICE.equals(service.getUuid())) {
                        currentTimeChar = service
                                .getCharacteristic(GlucoseGattAttributes.SECONDARY_TIME_CHAR);
                        if (currentTimeChar != null)
                            gatt.setCharacteristicNotification(currentTimeChar, true);
                    }
                }
                // Both measurement and RACP are needed to download anything, so a meter lacking
                // either is reported as unsupported and the chain stops.
                if (measurementChar == null || racpChar == null) {
                    broadcastEvent("air.SmartLog.android.ble.INTENT_BLE_DEVICE_NOT_SUPPORTED", "");
                    return;
                }
                if (softwareVersionChar != null) {
                    readSoftwareVersion(gatt);
                }


            } else {

                broadcastEvent(
                        "air.SmartLog.android.ble.BLE_ERROR",
                        getResources().getString(R.string.ERROR_DISCOVERY_SERVICE)
                                + " (" + status + ")"
                );
            }

        }

        // Handles the two reads in the chain: the version read gates the download, and the serial
        // read leads on to the RACP indication.
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e("onCharacteristicRead", new StringBuffer().append("gatt ")
                    .append("\n")
                    .append("name " + gatt.getDevice().getName())
                    .append("\n")
                    .append(" name " + gatt.getDevice().getAddress())
                    .append("\n")
                    .append(" characteristic  ")
                    .append("\n")
                    .append(" uuid = " + characteristic.getUuid())
                    .append(" \n")
                    .append(" status = " + status)
                    .toString());
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (GlucoseGattAttributes.SOFTWARE_REVISION_CHAR.equals(characteristic.getUuid())) {
                    // Example: "1.04" splits into "1" and "04", so majorVersion is 1. A first part
                    // that is not a number makes parseInt throw, and nothing after it in this
                    // branch runs.
                    versionParts = characteristic.getStringValue(0).split("\\.");
                    majorVersion = Integer.parseInt(versionParts[0]);

                    broadcastEvent("air.SmartLog.android.ble.INTENT_BLE_SOFTWARE_VERSION",
                            characteristic.getStringValue(0)

                    );

                    // A major version above 1 announces the revision and drops the link without
                    // downloading. Version 1 needs a time characteristic to continue, and version
                    // 0 or below goes straight to the serial read. Neither continuing branch
                    // proceeds when the serial characteristic is absent.
                    if (majorVersion > 1) {
                        broadcastEvent("air.SmartLog.android.ble.BLE_READ_SOFTWARE_REVISION",
                                characteristic.getStringValue(0)
                        );
                        gatt.disconnect();

                    } else if (majorVersion == 1) {
                        if (currentTimeChar == null) {
                            gatt.disconnect();
                        } else {
                            if (serialChar != null) {
                                readSerial(gatt);
                            }
                        }
                    } else {
                        if (serialChar != null)
                            readSerial(gatt);
                    }


                } else if (GlucoseGattAttributes.SERIAL_NUMBER_CHAR.equals(characteristic.getUuid())) {
                    // The serial number is stored before the RACP indication is enabled because
                    // the record-count response needs it to look up the last saved sequence.
                    serialNumber = characteristic.getStringValue(0);
                    broadcastEvent("air.SmartLog.android.ble.INTENT_BLE_SERIAL_NUMBER",
                            serialNumber);
                    setRacpIndication(gatt);

                }
            }
        }

        public final void readSoftwareVersion(BluetoothGatt gatt) {
            gatt.readCharacteristic(softwareVersionChar);

        }

        public final void clearCharacteristics() {
            measurementChar = null;
            contextChar = null;
            racpChar = null;
            serialChar = null;
            softwareVersionChar = null;
            currentTimeChar = null;
        }

        public final void readSerial(BluetoothGatt gatt) {
            gatt.readCharacteristic(serialChar);
        }


        // Called at each successful discovery, so every session starts with no time writes made
        // and no completion sent.
        public void resetState() {
            timeSyncCount = 0;
            readComplete = false;
        }

        // Advances the chain after each descriptor write, based on the characteristic the
        // descriptor belongs to. RACP leads to measurement, measurement leads to context and time,
        // and time leads to the clock write.
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Every successful descriptor write on a bonded meter re-announces the connected
                // address, so listeners may receive it several times per session.
                if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {

                    broadcastEvent(
                            "air.SmartLog.android.ble.INTENT_BLE_DEVICE_CONNECTED",
                            gatt.getDevice().getAddress());
                }
                // glucose measurement characteristic
                if (GlucoseGattAttributes.GLUCOSE_MEASUREMENT_CHAR.equals(descriptor
                        .getCharacteristic().getUuid())) {
                    // The context and time descriptor writes are issued back to back here. In
                    // automatic mode, a meter without a time characteristic has its clock set
                    // through RACP at this point.
                    enableContextNotification(gatt);
                    if (currentTimeChar != null) {
                        enableCurrentTimeNotification(gatt);
                    }
                    // In manual mode the chain stops once notifications are on, and the UI is told
                    // it may send its own requests.
                    if (!BleUtils2.getBoolean(getApplicationContext(),
                            "com.albemex.standard.ble.IS_AUTO_DOWNLOAD")) {
                        broadcastEvent(
                                "air.SmartLog.android.ble.INTENT_BLE_CHAR_GLUCOSE_CONTEXT", "");
                        return;
                    } else {
                        if (currentTimeChar == null) {
                            syncTimeViaRacp();
                        }


                    }
                }

                // glucose context characteristic
                if (GlucoseGattAttributes.GLUCOSE_CONTEXT_CHAR.equals(descriptor
                        .getCharacteristic().getUuid())) {
                    // Reached when the context descriptor write completes. It requests the time
                    // descriptor again and, in automatic mode, repeats the RACP time write for
                    // meters without a time characteristic.
                    if (currentTimeChar != null) {
                        enableCurrentTimeNotification(gatt);
                    }

                    if (!BleUtils2.getBoolean(getApplicationContext(),
                            "com.albemex.standard.ble.IS_AUTO_DOWNLOAD")) {
                        broadcastEvent(
                                "air.SmartLog.android.ble.INTENT_BLE_CHAR_GLUCOSE_CONTEXT", "");
                        return;
                    } else {
                        if (currentTimeChar == null) {
                            syncTimeViaRacp();
                        }

                    }
                }

                // record access control point characteristic
                if (GlucoseGattAttributes.RACP_CHAR.equals(descriptor
                        .getCharacteristic().getUuid())) {
                    // Once the RACP indication is confirmed, the measurement descriptor write
                    // follows, and its completion in turn enables context and time.
                    enableMeasurementNotification(gatt);
                }

                // current time characteristic
                if (GlucoseGattAttributes.CURRENT_TIME_CHAR.equals(descriptor
                        .getCharacteristic().getUuid())
                        || (currentTimeChar != null && currentTimeChar
                        .getUuid().equals(GlucoseGattAttributes.SECONDARY_TIME_CHAR))) {
                    // Only automatic mode sets the clock here; syncTime picks its branch from
                    // whatever timeSyncCount holds at this point.
                    if (!BleUtils2.getBoolean(getApplicationContext(),
                            "com.albemex.standard.ble.IS_AUTO_DOWNLOAD")) {
                        return;
                    }
                    syncTime();//同步时间
                }

            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                // An authentication failure is reported only when the meter is bonded or bonding;
                // for an unbonded meter nothing is broadcast.
                if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE) {
                    broadcastEvent("air.SmartLog.android.ble.BLE_ERROR",
                            getString(R.string.ERROR_AUTH_ERROR_WHILE_BONDED) + " (" + status + ")"
                    );
                }
            }
        }
        //蓝牙返回的数据全部在此接收
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Every value the meter notifies or indicates arrives here and is told apart by UUID.
            UUID uuid = characteristic.getUuid();//得到蓝牙设备返回的特征值的uuid

            // Time characteristic
            if (GlucoseGattAttributes.CURRENT_TIME_CHAR.equals(uuid)
                    || GlucoseGattAttributes.SECONDARY_TIME_CHAR.equals(uuid)) {

                // A first byte of 5 on the time characteristic triggers the next step. If the UTC
                // flag is set and fewer than three writes were made, the time is written again;
                // otherwise the record count is requested. For example, counts 0, 1 and 2 each
                // allow one more write, and at 3 the count request goes out.
                if (characteristic.getIntValue(
                        BluetoothGattCharacteristic.FORMAT_UINT8, 0) == 5) {
                    if (BleUtils2.getBoolean(getApplicationContext(),
                            "com.albemex.standard.ble.IS_TIMESYNC_UTC_TZ") && timeSyncCount < 3) {
                        if (currentTimeChar != null) {
                            syncTime();
                        }
                    } else {
                        requestRecordCount();
                    }
                }

                // Glucose Measurement characteristic
            } else if (GlucoseGattAttributes.GLUCOSE_MEASUREMENT_CHAR.equals(uuid)) {
                boolean timeOffsetPresent, typeAndLocationPresent, sensorStatusPresent, contextInfoFollows;
                // Flags byte as the code reads it: bit 0 adds a two-byte offset, bit 1 adds the
                // two-byte value plus one type byte, bit 3 adds a two-byte status, and bit 4 means
                // a context packet follows. For example, 0x13 sets bits 0, 1 and 4.
                int rawFlags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                timeOffsetPresent = (rawFlags & 1) > 0;
                typeAndLocationPresent = (rawFlags & 1 << 1) > 0;
                sensorStatusPresent = (rawFlags & 1 << 3) > 0;
                contextInfoFollows = (rawFlags & 1 << 4) > 0;


                // Bytes 1 and 2 carry the sequence number in little-endian order; for example,
                // 0x2A 0x00 is 42.
                int sequenceNumber = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,
                        1
                );
                GlucoseRecord record;
                boolean newFlag = false;//true代表更新数据，flase代表新数据
                // An existing entry means this sequence number is already in the map, from a
                // context packet or an earlier download. That record is updated in place and is
                // not stored, saved or timed again below.
                if (records.get(sequenceNumber) == null) {
                    record = new GlucoseRecord();
                } else {
                    newFlag = true;
                    record = records.get(sequenceNumber);
                }
                record.sequenceNumber = sequenceNumber;


                // contextFlag starts at 0 and is set to 1 at the end when bit 4 is clear.
                record.contextFlag = 0;
                // The base time occupies bytes 3 to 9: the year as two bytes, then month, day,
                // hour, minute and second one byte each. This leaves offsetStart at 10 for the
                // optional fields.
                int offsetStart = 3;
                int year = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,
                        offsetStart
                );
                offsetStart += 2;
                int month = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
                        offsetStart
                );
                offsetStart += 1;
                int day = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
                        offsetStart
                );
                offsetStart += 1;
                int hours = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
                        offsetStart
                );
                offsetStart += 1;
                int minutes = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
                        offsetStart
                );
                offsetStart += 1;
                int seconds = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
                        offsetStart
                );
                offsetStart += 1;
                Calendar receivingTime = Calendar.getInstance();
                // Calendar months start at 0, so a month byte of 1 becomes 0. The timestamp is in
                // seconds, taken in the phone's default time zone.
                receivingTime.set(year,
                        month - 1, day, hours,
                        minutes, seconds);
                record.timestamp = receivingTime
                        .getTimeInMillis() / 1000L;

                // The signed offset is in minutes and is added as seconds; for example, an offset
                // of -30 moves the timestamp back 1800 seconds.
                if (timeOffsetPresent) {
                    int timeOffset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16,
                            offsetStart
                    );
                    offsetStart += 2;
                    record.timeOffset = timeOffset;
                    record.timestamp += timeOffset * 60;
                }
                if (typeAndLocationPresent) {
                    // With flags 0x03, the offset takes bytes 10–11, the value takes bytes 12–13
                    // and the type byte is at 14, so offsetStart ends at 15.
                    byte[] latestRecord = characteristic.getValue();

                    float sfloatVal = readSfloat(latestRecord[offsetStart],
                            latestRecord[offsetStart + 1]
                    );
                    // readSfloat keeps only 12 bits, so the stored value is a whole number from 0
                    // to 4095.
                    record.glucoseValue = (int) sfloatVal;
                    offsetStart += 2;

                    // The upper nibble of the byte after the value marks a control reading when it
                    // equals 10. For example, 0xA1 gives controlFlag 1 and 0x11 gives 0.
                    record.controlFlag = (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
                            offsetStart
                    ) & 0xF0) >> 4 == 10 ? 1 : 0;
                    offsetStart += 1;
                }
                if (sensorStatusPresent) {
                    int sensorStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,
                            offsetStart
                    );
                    offsetStart += 2;
                    // Only the status words 64 and 32 are mapped, to -1 and 1; any other value
                    // leaves sensorStatus unchanged.
                    if (sensorStatus == 64) {
                        record.sensorStatus = -1;
                    } else if (sensorStatus == 32) {
                        record.sensorStatus = 1;
                    }
                }
                if (!contextInfoFollows) {
                    record.contextFlag = 1;
                }


                // A new record is stored, and its sequence goes to saveLastSequence under this
                // serial so that the record-count step can later ask only for newer records. Each
                // new record also restarts the 500 ms timer, so the completion broadcast fires 500
                // ms after the last record arrives.
                if (!newFlag) {
                    try {
                        records.put(record.sequenceNumber, record);
                        CCLogger.d("GlucoseBleService", "receive: " + record.toString());
                        BleUtils2.saveLastSequence(GlucoseBleService.this.getApplicationContext(),
                                serialNumber, record.sequenceNumber
                        );
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 500);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                return;
            } else if (GlucoseGattAttributes.GLUCOSE_CONTEXT_CHAR.equals(uuid)) {
                boolean timeOffsetPresent, typeAndLocationPresent, carbohydratePresent;
                // Context flags as read here: bit 0 adds three bytes, bit 7 adds one byte, and bit
                // 1 means a type byte follows at the resulting offset. For example, flags 0x83 put
                // the type byte at 3 + 1 + 3 = 7.
                int rawFlags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                timeOffsetPresent = (rawFlags & 1) > 0;
                typeAndLocationPresent = (rawFlags & 1 << 1) > 0;
                carbohydratePresent = (rawFlags & 1 << 7) > 0;


                int sequenceNumber = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,
                        1
                );

                int offset = 3;
                if (carbohydratePresent) {
                    offset += 1;
                }

                if (timeOffsetPresent) {
                    offset += 3;
                }

                // The value stays -1 when no type byte is present, and such a packet changes no
                // record.
                int carbohydrateType = -1;
                if (typeAndLocationPresent) {
                    // get the carbohydrate type
                    carbohydrateType = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
                            offset
                    );
                }

                GlucoseRecord record;
                boolean newFlag = false;//true代表更新数据，flase代表新数据
                // When the measurement is not known yet, a new record holding only context fields
                // is stored under the sequence number. A later measurement with that number then
                // updates it in place.
                if (records.get(sequenceNumber) == null) {
                    record = new GlucoseRecord();
                } else {
                    newFlag = true;
                    record = records.get(sequenceNumber);
                }

                if (record != null && typeAndLocationPresent) {
                    record.sequenceNumber = sequenceNumber;
                    record.contextFlag = 1;
                    // Each known type sets one flag, and type 0 counts as fasting only for
                    // non-control readings. Any other type sets contextFlag alone.
                    switch (carbohydrateType) {
                        case 0: {
                            if (record.controlFlag == 0) {
                                record.fastingFlag = 1;
                            }
                            break;
                        }
                        case 1: {
                            record.mealFlag = -1;
                            break;
                        }
                        case 2: {
                            record.mealFlag = 1;
                            break;
                        }
                        case 3: {
                            record.casualFlag = 1;
                            break;
                        }
                        case 6: {
                            record.bedtimeFlag = 1;
                            break;
                        }
                    }
                    if (!newFlag) {
                        try {
                            records.put(sequenceNumber, record);
                        } catch (Exception e) {
                        }
                    }
                }

                // The Glucose racp characteristic
            } else if (GlucoseGattAttributes.RACP_CHAR.equals(uuid)) {


                // The first byte selects the branch, and each branch reads its own payload bytes
                // after it.
                int requestCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

                if (requestCode == 192) {
                    if (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
                            1
                    ) == 1) {
                        broadcastEvent(
                                "air.SmartLog.android.ble.INTENT_BLE_READ_COMPLETED", "");
                        if (!BleUtils2.getBoolean(getApplicationContext(),
                                "com.albemex.standard.ble.IS_AUTO_DOWNLOAD")) {
                            return;
                        }
                        // In automatic mode the received value is written back to the meter
                        // through the session's client.
                        GlucoseBleService.this.gatt.writeCharacteristic(characteristic);
                    }
                } else if (requestCode == 5) {
                    if (GlucoseBleService.this.gatt == null || null == racpChar) {
                        broadcastEvent(
                                "air.SmartLog.android.ble.BLE_ERROR",
                                getResources().getString(R.string.ERROR_CONNECTION_STATE_CHANGE));
                        return;
                    }
                    // The count is a little-endian 16-bit value at bytes 2–3 and is always
                    // announced. The follow-up request happens only in automatic mode and with a
                    // known serial number.
                    int count = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,
                            2
                    );
                    broadcastEvent("air.SmartLog.android.ble.INTENT_BLE_TOTAL_DOWNLOAD_COUNT",
                            String.valueOf(count)

                    );

                    if (!BleUtils2.getBoolean(getApplicationContext(),
                            "com.albemex.standard.ble.IS_AUTO_DOWNLOAD")) {
                        return;
                    }

                    if (serialNumber == null) {
                        return;
                    }

                    int sequence = BleUtils2.getLastSequence(

                            getApplicationContext(), serialNumber

                    );

                    // Zero or less means nothing was saved for this serial, so all records are
                    // requested. Otherwise the request starts just after the last saved number;
                    // for example, 41 gives requestRecordsSince(42).
                    if (sequence <= 0) {
                        requestAllRecords();
                    } else {
                        requestRecordsSince(
                                sequence + 1);
                    }

                } else if (requestCode == 6) {
                    // The switch reads byte 3: 2 is reported as unsupported, and 1 or 6 ends the
                    // download.
                    int opcode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
                    switch (opcode) {
                        case 2: {
                            broadcastEvent(
                                    "air.SmartLog.android.ble.INTENT_BLE_OPERATE_NOT_SUPPORTED", "");
                            break;
                        }
                        case 1:
                        case 6: {
                            // readComplete is set only in automatic mode, so in manual mode each
                            // such response announces completion again.
                            if (readComplete) {
                                return;
                            }
                            broadcastEvent(
                                    "air.SmartLog.android.ble.INTENT_BLE_READ_COMPLETED", "");
                            if (!BleUtils2.getBoolean(getApplicationContext(),
                                    "com.albemex.standard.ble.IS_AUTO_DOWNLOAD")) {
                                return;
                            }
                            readComplete = true;

                            break;
                        }
                    }
                }

            }
        }

    };
    /**
     * Handles the control broadcasts listed in createFilter. Resume, pause and the adapter turning
     * on all restart scanning, and a connect request carries the address in the shared extra key.
     */
    public final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String data = intent.getStringExtra("com.albemex.standard.ble.BLE_EXTRA_DATA");
            switch (action) {
                case "com.albemex.standard.ble.BLE_CONNECTED_DEVICE":
                    // An empty or missing address is ignored instead of being passed on to
                    // getRemoteDevice.
                    if (data != null && data.length() > 0) {
                        connectDevice(data);
                    }
                    break;

                case "android.bluetooth.adapter.action.STATE_CHANGED":
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                    if (state == BluetoothAdapter.STATE_ON) {
                        restartScanning();
                    }
                    break;

                case "com.albemex.standard.ble.INTENT_ACTIVITY_RESUME":
                    restartScanning();
                    break;

                case "com.albemex.standard.ble.INTENT_ACTIVITY_PAUSE":
                    restartScanning();
                    break;

                default:
                    break;
            }
        }

    };



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if its process is killed; the intent is not
        // read, so a null redelivery does not matter.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new Handler();
        // The control receiver is registered before the capability checks, so it is in place even
        // when BLE is missing.
        registerReceiver(controlReceiver, createFilter(),
                Context.RECEIVER_NOT_EXPORTED);
        // check if the device supports bt
        if (!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)
                || !BleUtils2.isBleSupported()) {
            // Without BLE, the adapter and manager stay null and no scan starts.
            BleUtils2.showMessage(getApplicationContext(), "BLE off. Turn on ble mode");
        } else {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                BleUtils2.showMessage(getApplicationContext(), getString(R.string.ble_not_supported));
            } else {
                System.out.println("--->initScan");
                restartScanning();
            }
        }
    }

    // 停止当前扫描，若蓝牙已开启且有已配对设备则重新开始扫描
    public final void restartScanning() {
        // Stopping before starting keeps at most one scan running on the shared callback.
        stopScan();
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        // A scan is started only with at least one bonded device, because both scan callbacks
        // connect only to bonded meters.
        if (bluetoothAdapter.isEnabled() && bluetoothAdapter.getBondedDevices().size() > 0) {
            startScan();
        }
    }

    /**
     * Starts the scan that fits the platform version. On Lollipop and later it runs only when
     * coarse-location permission is granted, and it uses no filters so that GlucoseScanFilter does
     * the matching in the callback.
     */
    public void startScan() {
        connecting = false;
        try {
            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (scanCallback == null)
                        createScanCallback();

                    ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>();
                    // Low latency with a report delay of 0 delivers each advertisement to
                    // onScanResult at once instead of in batches.
                    ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {

                        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                        // Flushing and stopping with the same callback before starting avoids
                        // registering a callback that is already scanning a second time.
                        scanner.flushPendingScanResults(scanCallback);
                        scanner.stopScan(scanCallback);
                        scanner.startScan(filters, settings, scanCallback);
                    }
                } else {
                    bluetoothAdapter.startLeScan(leScanCallback);
                }
            }
        } catch (Exception e) {
            scanning = false;
            e.getMessage();
        }
        scanning = true;
    }

    /**
     * Flushing before stopping hands any queued results to the callback. The scanning flag is
     * cleared only when the stop calls complete without throwing.
     */
    public void stopScan() {
        try {
            if (scanning) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                    scanner.flushPendingScanResults(scanCallback);
                    scanner.stopScan(scanCallback);
                } else {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
                scanning = false;
            }
        } catch (Exception e) {
            e.getMessage();
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void createScanCallback() {
        if (scanCallback != null)
            return;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {

            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (result != null) {
                        try {
                        if (GlucoseScanFilter.matches(result.getScanRecord().getBytes())) {
                            // connecting is set before connectDevice runs, so results arriving
                            // meanwhile are skipped, and is then replaced by its return value. A
                            // false return, for an already connected device, lets the next
                            // advertisement try again. A null scan record or an invalid address
                            // throws, and the exception is discarded.
                            if (!connecting) {
                                if (result.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                                    connecting = true;
                                    connecting = connectDevice(result.getDevice().getAddress());
                                }
                            }
                        }
                        }
                        catch (Exception e)
                        {

                        }
                    }

                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public void onDestroy() {
        // The order is fixed: scanning stops, then the client closes and the shared records are
        // cleared, then both receivers are unregistered. All steps share one try block, so an
        // exception in any step skips the ones after it.
        super.onDestroy();
        try {
            stopScan();
            releaseResources();
            unregisterReceiver(bondStateReceiver);
            unregisterReceiver(controlReceiver);

            if (scheduler != null) {
                scheduler.shutdownNow();
                scheduler = null;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Lets a same-process client reach the service instance directly after binding.
     */
    public class LocalBinder extends Binder {
        public GlucoseBleService getService() {
            return GlucoseBleService.this; // Return this instance so clients can call public methods
        }
    }

    /**
     * 发送广播
     *
     * @param action 广播的 action
     * @param value  附加数据，为空字符串时不附加
     */
    public final void broadcastEvent(String action, String value) {
        Intent intent = new Intent(action);
        if (value != "") {
            intent.putExtra("com.albemex.standard.ble.BLE_EXTRA_DATA", value);
        }
        // Every event goes out as an ordinary broadcast with the given action; listeners read the
        // value from the BLE_EXTRA_DATA extra.
        sendBroadcast(intent);
    }

    /**
     * Widens a byte without sign extension; for example, -1 becomes 255.
     */
    public final int toUnsigned(byte x) {
        return x & 0xFF;
    }

    /**
     * Combines the low byte with the low nibble of the high byte and drops the high nibble. For
     * example, 0x2C and 0x01 give 44 + 256 = 300, and 0x78 and 0xF0 give 120.
     */
    public final float readSfloat(byte byte1, byte byte2) {
        return toUnsigned(byte1) + ((toUnsigned(byte2) & 0x0F) << 8);
    }

    /**
     * Closes the current client and empties the static records map that all instances and
     * getRecords callers share.
     */
    public void releaseResources() {
        if (gatt != null) {
            gatt.close();
        }
        if (records != null) {
            records.clear();
        }

    }

    /**
     * Returns true once a connection attempt has started and false when it was declined; the
     * outcome arrives later through gattCallback.
     */
    public boolean connectDevice(String address) {
        Log.e("ObdeTorReceiver", "service 1");
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        Log.e("ObdeTorReceiver", "service 2");
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);


        if (device == null) {
            return false;
        }
        Log.e("ObdeTorReceiver", "service 3");
        // A device that the manager already reports as GATT-connected is not connected again, and
        // the false return lets the scan callback reset its guard.
        if (bluetoothManager != null) {
            if (bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
                return false;
            }
        }

        Log.e("ObdeTorReceiver", "service 4");
        // Reconnecting to the last address reuses the existing client and its gattCallback instead
        // of opening another.
        if (connectedAddress != null && address.equals(connectedAddress) && gatt != null) {
            Log.e("ObdeTorReceiver", "service 5");
            // Connect to the GATT server
            if (gatt.connect()) {
                Log.e("ObdeTorReceiver", "service 6");
                return true;
            } else {
                Log.e("ObdeTorReceiver", "service 7");
                return false;
            }
        }

        Log.e("ObdeTorReceiver", "service 8");
        // The bond receiver is registered before connecting, so a bond that completes during the
        // connection triggers discovery.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(bondStateReceiver, filter,
                Context.RECEIVER_NOT_EXPORTED);

        Log.e("ObdeTorReceiver", "service 9");
        // autoConnect true lets the stack keep trying in the background until the meter is
        // reachable, and LE transport is forced. The service cache is refreshed right after so
        // that discovery does not reuse entries from an earlier connection.
        gatt = device.connectGatt(getApplicationContext(), true, gattCallback, BluetoothDevice.TRANSPORT_LE);
        refreshGattCache(gatt);
        connectedAddress = address;
        Log.e("ObdeTorReceiver", "service 10");
        return true;
    }

    /**
     * Waits 200 ms on the calling thread before acting. On Lollipop and later it drops the link,
     * and the result arrives in onConnectionStateChange.
     */
    public void disconnectDevice() {
        if (bluetoothAdapter == null || gatt == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Thread.sleep(200);
                gatt.disconnect();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Thread.sleep(200);
                gatt.writeCharacteristic(racpChar);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 打开血糖上下文通知
     *
     * @param gatt gatt
     */
    public final void enableContextNotification(BluetoothGatt gatt) {
        if (contextChar == null)
            return;

        // Both steps are needed: the local switch routes notifications to onCharacteristicChanged,
        // and the descriptor write asks the meter to send them. The write's completion continues
        // the chain in onDescriptorWrite.
        gatt.setCharacteristicNotification(contextChar, true);
        BluetoothGattDescriptor descriptor = contextChar.getDescriptor(GlucoseGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Skipped when the meter has no measurement characteristic. Its descriptor-write completion
     * enables the context and time notifications.
     */
    public final void enableMeasurementNotification(BluetoothGatt gatt) {
        if (measurementChar == null) {
            return;
        }

        gatt.setCharacteristicNotification(measurementChar, true);
        BluetoothGattDescriptor descriptor = measurementChar
                .getDescriptor(GlucoseGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Uses indications rather than notifications on RACP; the descriptor-write completion leads to
     * enableMeasurementNotification.
     */
    public final void setRacpIndication(BluetoothGatt gatt) {
        if (racpChar == null)
            return;

        gatt.setCharacteristicNotification(racpChar, true);
        BluetoothGattDescriptor descriptor = racpChar
                .getDescriptor(GlucoseGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Called from both the measurement and the context descriptor completions. Its own completion
     * triggers syncTime in automatic mode.
     */
    public final void enableCurrentTimeNotification(BluetoothGatt gatt) {
        if (currentTimeChar == null)
            return;

        gatt.setCharacteristicNotification(currentTimeChar, true);
        BluetoothGattDescriptor descriptor = currentTimeChar
                .getDescriptor(GlucoseGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Reads all the records in the connected device.
     *
     * @return whether the write was initiated
     */
    public boolean requestAllRecords() {
        // check if gatt and racp characteristic are valid
        if (gatt != null && racpChar != null) {
            // send report stored records command
            writeRacpCommand(racpChar, 1,
                    1);
            // initiate the transaction
            return gatt.writeCharacteristic(racpChar);
        }

        // The command written above is the two bytes 1, 1. When the client or the RACP handle is
        // missing, the connection-state error goes out with "null" appended and false is returned.
        broadcastEvent("air.SmartLog.android.ble.BLE_ERROR",
                getResources().getString(
                        R.string.ERROR_CONNECTION_STATE_CHANGE) + "null");
        return false;
    }

    /**
     * Sends a RACP request with the given sequence number as operand.
     *
     * @param sequenceNumber the specified sequence number
     * @return whether the write was initiated
     */
    public boolean requestRecordsSince(int sequenceNumber) {
        // check if gatt and racp characteristic are valid
        if (gatt != null && racpChar != null) {
            // Both branches build the same five bytes: 1, 3, 1, then the sequence as two
            // little-endian bytes. For example, 42 gives 1, 3, 1, 42, 0.
            if (currentTimeChar == null) {
                writeRacpCommand(racpChar,
                        1,
                        3,
                        sequenceNumber);
            } else {
                writeRacpCommand(racpChar, 1,
                        3, sequenceNumber);
            }
            // initiate the transaction
            return gatt.writeCharacteristic(racpChar);
        }
        broadcastEvent("air.SmartLog.android.ble.BLE_ERROR",
                getResources().getString(
                        R.string.ERROR_CONNECTION_STATE_CHANGE) + "null");
        return false;
    }

    // 请求记录数量
    public boolean requestRecordCount() {
        // check if gatt and racp characteristic are valid
        if (gatt != null && racpChar != null) {
            // Builds the two bytes 4, 1. The meter's count answer arrives in
            // onCharacteristicChanged and leads on to the record request.
            writeRacpCommand(racpChar,
                    4,
                    1);
            // initiate the transaction
            return gatt.writeCharacteristic(racpChar);
        }
        broadcastEvent("air.SmartLog.android.ble.BLE_ERROR",
                getResources().getString(
                        R.string.ERROR_CONNECTION_STATE_CHANGE) + "null");
        return false;
    }

    // 通过反射调用隐藏的 refresh 方法清除 GATT 缓存
    public final boolean refreshGattCache(BluetoothGatt gatt) {
        // Any failure, including the hidden method being absent, is swallowed and yields false.
        // connectDevice ignores the result.
        boolean success = false;
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                success = (Boolean) refresh.invoke(gatt);
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return success;
    }

    // 同步设备时间
    public boolean syncTime() {
        // check if gatt and current time characteristic are valid
        if (gatt != null && currentTimeChar != null) {
            // The UTC flag is stored as true just before it is read back.
            BleUtils2.putBoolean(getApplicationContext(),
                    "com.albemex.standard.ble.IS_TIMESYNC_UTC_TZ", true
            );
            // set the time
            if (BleUtils2.getBoolean(getApplicationContext(),
                    "com.albemex.standard.ble.IS_TIMESYNC_UTC_TZ"
            )) {
                // Counts 0, 1 and 2 each load the current local time, and writeCurrentTime raises
                // the count. From 3 on nothing new is loaded, and the characteristic keeps its
                // last value for the write below.
                switch (timeSyncCount) {
                    case 1:

                        writeCurrentTime(currentTimeChar,
                                GregorianCalendar.getInstance()
                        );

                        break;
                    case 2: {
                        writeCurrentTime(currentTimeChar, new GregorianCalendar());
                        break;
                    }
                    // case 0 is just the first attempt
                    case 0: {
                        writeCurrentTime(currentTimeChar, GregorianCalendar.getInstance());
                        break;
                    }
                    default:
                        break;
                }
            } else {
                writeCurrentTime(currentTimeChar, new GregorianCalendar());

            }

            // initiate the transaction
            return gatt.writeCharacteristic(currentTimeChar);
        }
        broadcastEvent("air.SmartLog.android.ble.BLE_ERROR",
                getResources().getString(
                        R.string.ERROR_CONNECTION_STATE_CHANGE) + "null");
        return false;
    }

    /**
     * Time path for meters without a time characteristic: the clock goes through RACP, and
     * timeSyncCount does not change.
     */
    public boolean syncTimeViaRacp() {
        if (gatt != null && racpChar != null) {
            writeTimeRecord(racpChar);

            // initiate the transaction
            return gatt.writeCharacteristic(racpChar);
        }

        broadcastEvent("air.SmartLog.android.ble.BLE_ERROR",
                getString(R.string.ERROR_CONNECTION_STATE_CHANGE)
                        + "null"
        );
        return false;
    }

    /**
     * Builds an 11-byte message: four fixed header bytes, then the year as two bytes with the low
     * byte first, the month made one-based, then day, hour, minute and second. For example,
     * Calendar's month 0 is sent as 1.
     */
    public final void writeCurrentTime(BluetoothGattCharacteristic characteristic,
                                  Calendar calendar) {
        if (characteristic == null) {
            return;
        }

        // The count rises when the value is prepared, before anything is sent; the actual send
        // happens in the caller's writeCharacteristic.
        ++timeSyncCount;
        byte[] message = {-64, 3, 1, 0,
                (byte) (calendar.get(Calendar.YEAR) & 0xFF),
                (byte) (calendar.get(Calendar.YEAR) >> 8 & 0xFF),
                (byte) (calendar.get(Calendar.MONTH) + 1 & 0xFF),
                (byte) (calendar.get(Calendar.DATE) & 0xFF),
                (byte) (calendar.get(Calendar.HOUR_OF_DAY) & 0xFF),
                (byte) (calendar.get(Calendar.MINUTE) & 0xFF), (byte) (calendar.get(Calendar.SECOND) & 0xFF)};

        // set the value of the characteristic
        characteristic.setValue(new byte[message.length]);
        for (byte i = 0; i < message.length; ++i) {
            characteristic.setValue(message);
        }
    }

    /**
     * Writes the opcode and operator and, when operands are given, a byte 1 followed by each
     * operand as a little-endian 16-bit value. Without operands the buffer is 2 bytes; with one
     * operand it is 2 + 1 + 2 = 5.
     */
    public final void writeRacpCommand(
            BluetoothGattCharacteristic racpCharacteristic, int opcode, int operator,
            Integer... operand) {
        // A null handle leaves the characteristic unchanged; the callers check it before calling.
        if (racpCharacteristic == null)
            return;

        // set the value of the operator
        racpCharacteristic
                .setValue(new byte[2 + (operand.length > 0 ? 1 : 0) + operand.length * 2]);
        racpCharacteristic.setValue(opcode,
                BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        racpCharacteristic.setValue(operator,
                BluetoothGattCharacteristic.FORMAT_UINT8, 1);

        // set the value of the operand
        if (operand.length > 0) {
            racpCharacteristic.setValue(1,
                    BluetoothGattCharacteristic.FORMAT_UINT8, 2);

            int offsetPosition = 3;
            for (int i : operand) {
                racpCharacteristic.setValue(i,
                        BluetoothGattCharacteristic.FORMAT_UINT16, offsetPosition);
                offsetPosition += 2;
            }
        }
    }

    /**
     * Returns the shared static map itself, so callers see later additions and the clear in
     * releaseResources.
     */
    public static SparseArray<GlucoseRecord> getRecords() {
        return records;
    }

    /**
     * Uses the same 11-byte time layout as writeCurrentTime with a different four-byte header,
     * always filled with the current local time.
     */
    public void writeTimeRecord(
            BluetoothGattCharacteristic racpCharacteristic) {

        Calendar calendar = new GregorianCalendar();
        byte[] bytes = new byte[]{4, 1, 1, 0,
                (byte) (calendar.get(Calendar.YEAR) & 0xFF),
                (byte) (calendar.get(Calendar.YEAR) >> 8 & 0xFF),
                (byte) (calendar.get(Calendar.MONTH) + 1 & 0xFF),
                (byte) (calendar.get(Calendar.DATE) & 0xFF),
                (byte) (calendar.get(Calendar.HOUR_OF_DAY) & 0xFF),
                (byte) (calendar.get(Calendar.MINUTE) & 0xFF),
                (byte) (calendar.get(Calendar.SECOND) & 0xFF)};

        // set the value of the characteristic
        racpCharacteristic.setValue(new byte[bytes.length]);
        for (byte i = 0; i < bytes.length; ++i) {
            racpCharacteristic.setValue(bytes);
        }
    }

    /**
     * Created while the service is constructed, which Android does on the main thread, so the
     * completion broadcast goes out from there. Message 1 is the delayed end-of-download signal
     * posted by the measurement handler.
     */
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Log.i("ObdeTorReceiver",
                    "handleMessage  INTENT_BLE_READ_COMPLETED 读取设备数据结束");
            if (msg.what == 1) {
                broadcastEvent(
                        "air.SmartLog.android.ble.INTENT_BLE_READ_COMPLETED", "");
            }
        }
    };

    /**
     * Public entry for a manual time sync. It resets the count so that syncTime starts at case 0,
     * prefers the time characteristic over RACP, and broadcasts the result only when the write was
     * started.
     */
    public boolean startTimeSync() {
        timeSyncCount = 0;

        boolean timeSyncResult = currentTimeChar != null ? syncTime() : syncTimeViaRacp();
        if (timeSyncResult) {
            broadcastEvent("air.SmartLog.android.ble.INTENT_BLE_TIMESYNC_RESULT", "");
        }
        return timeSyncResult;
    }

}
