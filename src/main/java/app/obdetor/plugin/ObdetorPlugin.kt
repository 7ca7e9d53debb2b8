/*
 * Bridges a Flutter method channel named obdetor to Android Bluetooth LE. Dart calls arrive in
 * onMethodCall, which starts or stops a low-latency scan, answers state and permission queries,
 * and hands connect requests to an ObdeTorReceiver. Scan results pass through BleScanCallback,
 * which drops advertisements that GlucoseScanFilter rejects, connects to already bonded devices at
 * once and reports each new address to Dart through update_device_list. onAttachedToEngine must
 * run first, since it sets the channel, context and receiver and binds GlucoseBleService, whose
 * instance stays null until that binding connects.
 */
package app.obdetor.plugin

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat

import com.eltalix.obdetor.ObdeTorReceiver
import com.google.gson.Gson
import com.albemex.standard.ble.GlucoseBleService

import meter.ble.glucose.common.GlucoseScanFilter
import glucose.ble.scan.util.BleUtils

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** ObdetorPlugin */
class ObdetorPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * These three are lateinit and are set only in onAttachedToEngine, so any code that reaches
     * them earlier throws.
     */
    private lateinit var channel: MethodChannel
    private lateinit var receiver: ObdeTorReceiver
    private lateinit var context: Context
    /**
     * Null until the binding made in onAttachedToEngine connects; callers use ?. so requests made
     * before then are skipped without error.
     */
    private var service: GlucoseBleService? = null

    /**
     * Actions forwarded to ObdeTorReceiver. Registered as not exported, so only broadcasts from
     * inside this app reach it through this filter.
     */
    private fun createReceiverFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.albemex.standard.ble.BLE_CONNECTED_DEVICE")
        intentFilter.addAction("air.SmartLog.android.ble.BLE_BOND_NONE")
        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_DEVICE_CONNECTED")
        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_DEVICE_DISCONNECTED")
        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_SERVICE_DISCOVERED")
        intentFilter.addAction("air.SmartLog.android.ble.BLE_ERROR")
        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_DEVICE_NOT_SUPPORTED")
        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_OPERATE_FAILED")
        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_OPERATE_NOT_SUPPORTED")
        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_TIMESYNC_RESULT")
        intentFilter.addAction("air.SmartLog.android.ble.BLE_READ_MANUFACTURER")
        intentFilter.addAction("air.SmartLog.android.ble.BLE_READ_SOFTWARE_REVISION")
        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_READ_COMPLETED")
        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_READ_GREATER_OR_EQUAL")
        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_SOFTWARE_VERSION")
        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_CHAR_GLUCOSE_CONTEXT")
        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_TOTAL_DOWNLOAD_COUNT")
        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_HISTORTY_BOUNDED")
        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_SERIAL_NUMBER")
        intentFilter.addAction("com.albemex.standard.ble.INTENT_STOP_SCAN")
        return intentFilter
    }

    /**
     * Feeds bond state changes of any device to the same receiver; it is registered in a separate
     * call with no export flag.
     */
    private fun createBondStateFilter(): IntentFilter {
        return IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
    }

    /**
     * Addresses already reported to Dart during the current scan, mapped to the device name or an
     * empty string; start_scan and stop_scan clear it so a new scan can report every device again.
     */
    val devices = mutableMapOf<String, String>()
    /**
     * One shared instance, so stopScan and flushPendingScanResults address the same registration
     * that startScan made.
     */
    private val scanCallback = BleScanCallback()

    /**
     * Runs startScan from the runnable that start_scan posts to the main looper.
     */
    private fun startScanPosted() {
        startScan()
    }

    private fun requestBluetoothEnable() {
        BleUtils.requestBluetoothEnable(context)
    }

    /**
     * Declared inner so it can read devices, channel and receiver of the enclosing plugin.
     */
    inner class BleScanCallback : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            Log.e("ObdetorPlugin", "callbackType $callbackType  ${Gson().toJson(result)}")
            try {
                // A missing scan record makes the !! throw, which the catch below swallows, so
                // such results are dropped just like non-matching ones.
                if (!GlucoseScanFilter.matches(result.scanRecord!!.bytes)) {
                    return
                }
                Log.i("mScanCallback", "${result.device} - ${result.device.name}")
                // A device that is already bonded is connected straight away with no result to
                // reply to, and scanning ends; it is never added to devices or sent to Dart.
                if (result.device.bondState == BluetoothDevice.BOND_BONDED) {
                    receiver.connectDevice(result.device.address,null)
                    stopScan()
                    return
                }
                // Each address is reported once per scan; later advertisements from the same
                // address return here.
                if (devices.containsKey(result.device.address)) {
                    return
                }
                devices[result.device.address] = result.device.name ?: ""
                // Sends a map with address and name, where name is empty when the device reports
                // none.
                channel.invokeMethod(
                    "update_device_list",
                    mapOf("address" to result.device.address, "name" to (result.device.name ?: ""))
                )
            } catch (_: Exception) {
                // results that cannot be handled are ignored
            }
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            // When the scan cannot be registered, the adapter is switched off, and
            // turning it back on is posted to the main looper.
            if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                BluetoothAdapter.getDefaultAdapter().disable()
                Handler(Looper.getMainLooper()).post { enableBluetooth() }
            }
            // Every error code is logged; only the registration failure gets the adapter restart
            // above.
            Log.e("ObdetorPlugin", "onScanFailed $errorCode")
        }

        /**
         * Only logged; with the report delay of 0 set in startScan, results arrive one at a time
         * through onScanResult instead.
         */
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            super.onBatchScanResults(results)
            Log.e("ObdetorPlugin", "onBatchScanResults ${Gson().toJson(results)}")
        }

        private fun enableBluetooth() {
            BluetoothAdapter.getDefaultAdapter().enable()
        }
    }

    /**
     * The filter list is empty, so every advertisement arrives and matching happens in
     * onScanResult. Without coarse location the method returns silently and no scan starts, as
     * it does while Bluetooth is off and the adapter offers no LE scanner.
     */
    private fun startScan() {
        val filters = ArrayList<ScanFilter>()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0)
            .build()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val mBluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // Flushing and stopping first clears any earlier registration of scanCallback, because
        // starting a scan with a callback that is already active fails with
        // SCAN_FAILED_ALREADY_STARTED instead of restarting.
        mBluetoothManager.adapter.bluetoothLeScanner?.flushPendingScanResults(
            scanCallback
        )
        mBluetoothManager.adapter.bluetoothLeScanner?.stopScan(scanCallback)
        mBluetoothManager.adapter.bluetoothLeScanner?.startScan(
            filters,
            settings,
            scanCallback
        )
    }

    /**
     * Flushes queued results to scanCallback before stopping, so matches already found still reach
     * onScanResult; does nothing when the adapter offers no LE scanner.
     */
    private fun stopScan() {
        val mBluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        mBluetoothManager.adapter.bluetoothLeScanner?.flushPendingScanResults(scanCallback)
        mBluetoothManager.adapter.bluetoothLeScanner?.stopScan(scanCallback)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "obdetor"
        )
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
        // The receiver is built with the channel and must exist before either registration below.
        receiver = ObdeTorReceiver(channel, flutterPluginBinding.applicationContext)
        flutterPluginBinding.applicationContext.registerReceiver(
            receiver,
            createReceiverFilter(),
            Context.RECEIVER_NOT_EXPORTED
        )
        flutterPluginBinding.applicationContext.registerReceiver(receiver, createBondStateFilter())
        // Whenever the receiver fires its sync callback, any running scan is stopped.
        receiver.setSyncCallback {
            stopScan()
        }
        Log.e("ObdetorPlugin", " bindService  start")
        // BIND_AUTO_CREATE creates GlucoseBleService if needed; the binding completes
        // asynchronously, so service stays null until onServiceConnected runs.
        flutterPluginBinding.applicationContext.bindService(
            Intent(
                flutterPluginBinding.applicationContext,
                GlucoseBleService::class.java
            ),
            object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                    Log.e("ObdetorPlugin", " onServiceConnected = $binder  name : $name")
                    // A binder of another type yields null through as?, leaving service null and
                    // passing null to the receiver.
                    val localBinder = binder as? GlucoseBleService.LocalBinder
                    service = localBinder?.getService()
                    receiver.setGlucoseService(service)
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                    Log.e("ObdetorPlugin", " onServiceDisconnected   name : $name")
                    // Only the receiver is told; the service field keeps its last value.
                    receiver.setGlucoseService(null)
                }
            },
            Context.BIND_AUTO_CREATE
        )
    }

    /**
     * One unregisterReceiver call removes both registrations made in onAttachedToEngine, since
     * they share the same receiver object.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        binding.applicationContext.unregisterReceiver(receiver)
    }

    /**
     * Each branch of the when replies or hands on result, then returns; only methods it does not
     * match fall through to the checks at the end.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        Log.e(
            "onMethodCall",
            "method :${call.method}  argument : ${Gson().toJson(call.arguments)}"
        )
        when (call.method) {
            "start_scan" -> {
                devices.clear()
                stopScan()
                // The scan starts later on the main looper, so the null reply below only means the
                // request was accepted; a missing location permission still ends with no scan.
                Handler(Looper.getMainLooper()).post {
                    startScanPosted()
                }
                result.success(null)
                return
            }

            "stop_scan" -> {
                devices.clear()
                stopScan()
                result.success(null)
                return
            }

            "device_support" -> {
                // True only when the system declares LE support and BleUtils.isSupported also
                // agrees.
                val support =
                    context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && BleUtils.isSupported()
                result.success(support)
                return
            }

            "unbound" -> {
                // Clears the collection returned by GlucoseBleService.getRecords before asking the
                // bound service, if any, for all records again; the Bluetooth enable request is
                // posted and runs after the reply.
                GlucoseBleService.getRecords().clear()
                service?.requestAllRecords()
                Handler(Looper.getMainLooper()).post {
                    requestBluetoothEnable()
                }
                result.success(null)
                return
            }

            "disconnect" -> {
                service?.disconnectDevice()
                result.success(null)
                return
            }

            "open_bluetooth" -> {
                // No reply is sent here; BluetoothOpenCallback answers 0 or -1 once the enable
                // request reports its outcome.
                com.quanovo.base_util.bluetooth.requestEnable(
                    BluetoothOpenCallback(result)
                )
                return
            }

            "check_permission" -> {
                val bluetoothManager =
                    context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

                // Answers -1 when there is no adapter or it is switched off, before any permission
                // is checked.
                if (bluetoothManager?.adapter == null || !bluetoothManager.adapter.isEnabled) {
                    return result.success(-1)
                }

                fun isDeny(permission: String): Boolean {
                    return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
                }
                // Either location permission is enough: -2 is returned only when both are denied,
                // so with fine granted and coarse denied the answer is 0.
                if (isDeny(Manifest.permission.ACCESS_COARSE_LOCATION) && isDeny(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    return result.success(-2)
                }
                return result.success(0)
            }

            "device_state" -> {
                // Expects a map with an address key; the cast throws when the arguments are not a
                // map.
                val arguments = call.arguments as Map<*, *>
                val address: String = arguments["address"].toString()
                val mBluetoothManager =
                    context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                val currentDevice = mBluetoothManager?.adapter?.getRemoteDevice(address)
                if (currentDevice != null) {
                    // Checks the GATT_SERVER profile first and falls back to GATT only when that
                    // profile is not connected.
                    var state = mBluetoothManager!!.getConnectionState(
                        currentDevice,
                        BluetoothProfile.GATT_SERVER
                    )
                    if (state != BluetoothProfile.STATE_CONNECTED) {
                        state = mBluetoothManager.getConnectionState(
                            currentDevice,
                            BluetoothProfile.GATT
                        )
                    }
                    // Answers 1 only when the device is both bonded and connected on one of the
                    // two profiles; a connected but unbonded device gives 0.
                    if (currentDevice.bondState == BluetoothDevice.BOND_BONDED && state == BluetoothProfile.STATE_CONNECTED) {
                        return result.success(1)
                    }
                }
                return result.success(0)
            }

            "connect" -> {
                val arguments = call.arguments as Map<*, *>
                // Scanning stops before connecting, and result goes to the receiver, which is left
                // to reply for this call.
                stopScan()
                val address: String = arguments["address"].toString()
                receiver.connectDevice(address,result)
                return
            }
        }
        // Reached only by method names the when did not handle.
        if (call.method == "getPlatformVersion") {
            result.success("Android ${android.os.Build.VERSION.RELEASE}")
        } else {
            result.notImplemented()
        }
    }
}
