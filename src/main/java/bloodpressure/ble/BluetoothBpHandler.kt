/*
 * Drives a Bluetooth LE blood pressure cuff for a Flutter method channel. handleMethodCall takes
 * calls from Dart to check the adapter and permissions, scan, connect, disconnect and start a
 * measurement. The scan callbacks report devices whose names carry one of three markers through
 * updateDeviceList, and they can connect to a target address on sight. A connection then runs
 * through gattCallback in order: service discovery, an MTU request, enabling notifications, and
 * the "ae" command. After that, handleNotification sorts incoming packets by length and reports
 * state and results back over the channel. Channel calls and Bluetooth callbacks share the GATT
 * handle, the pending connect result, targetAddress and measureState.
 */
package bloodpressure.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothAdapter.LeScanCallback
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.quanovo.base_util.bluetooth
import com.google.gson.Gson

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.Locale
import java.util.UUID

/**
 * Keeps at most one GATT handle at a time. GATT callbacks post their channel calls to mainHandler,
 * because Flutter method channel calls must run on the platform main thread.
 */
class BluetoothBpHandler(
    channel: MethodChannel,
    context: Context
) {

    /**
     * Only connectDevice replaces the handle, and only a disconnect clears it. Other classes can
     * read it but not assign it.
     */
    var gatt: BluetoothGatt? = null
        private set
    /**
     * This is the Result of a connect call that is still waiting. It is answered true on connect,
     * or false on disconnect or when a newer connect replaces it. It is nulled after each answer,
     * so a Result is answered once.
     */
    var pendingResult: MethodChannel.Result? = null

    private var scanCallback: ScanCallback? = null
    private var leScanCallback: LeScanCallback? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var leScanner: BluetoothLeScanner? = null
    private var scanSettings: ScanSettings? = null
    /**
     * These are wall-clock milliseconds. startMeasure or the first 7-byte progress packet sets the
     * start time, and a 17-byte result packet sets the end time.
     */
    private var measureStartTime:Long = 0L
    private var measureEndTime :Long = 0L
    /**
     * The measureState query reports 1 only for measuring, and 0 for every other state.
     */
    private var measureState: MeasureState = MeasureState.none
    /**
     * Empty means no automatic connect. startScan sets it from its arguments, and both scan
     * callbacks connect when they see a device with this address.
     */
    private var targetAddress = ""
    /**
     * Both the service and its notify and write characteristics are looked up by these UUIDs. If
     * any is absent, setup and writes return early and do nothing.
     */
    private val serviceUuid: UUID = UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb")
    private val notifyUuid: UUID = UUID.fromString("00002af0-0000-1000-8000-00805f9b34fb")
    private val writeUuid: UUID = UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb")
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * One callback object serves every handle that connectDevice opens.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            logMessage("onConnectionStateChange -> status = $status newState = $newState")
            // Intermediate states such as connecting or disconnecting fall through and are
            // ignored.
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    stopScan()

                    mainHandler.post {
                        pendingResult?.success(true)
                        pendingResult = null
                        methodChannel.invokeMethod(ChannelNames.deviceState, 1)
                        methodChannel.invokeMethod(ChannelNames.measureState, 0)
                    }
                    // The state is set on the callback thread, so it can change before the posted
                    // block above runs.
                    measureState = MeasureState.connected
                    // Discovery finishes in onServicesDiscovered, which continues the setup chain.
                    this@BluetoothBpHandler.gatt?.discoverServices()
                }

                // A failed connect attempt also lands here, which answers a waiting connect call
                // with false.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    mainHandler.post {
                        pendingResult?.success(false)
                        pendingResult = null
                        methodChannel.invokeMethod(ChannelNames.deviceState, 0)
                        methodChannel.invokeMethod(ChannelNames.measureState, 0)
                    }
                    measureState = MeasureState.disconnect
                    try {
                        this@BluetoothBpHandler.gatt?.close()
                        // A closed handle can't connect again, so a later scan opens a new one.
                        this@BluetoothBpHandler.gatt = null
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // Works on the stored handle rather than the gatt parameter.
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val service = this@BluetoothBpHandler.gatt?.getService(serviceUuid) ?: return
                val notifyChar = service.getCharacteristic(notifyUuid) ?: return
                // The descriptor write happens in onMtuChanged, so enabling notifications depends
                // on this request finishing.
                if (Build.VERSION.SDK_INT >= 21) {
                    this@BluetoothBpHandler.gatt?.requestMtu(512)
                }
                this@BluetoothBpHandler.gatt?.setCharacteristicNotification(notifyChar, true)
                // The 1.5 s delay keeps the first write from overlapping the MTU request and the
                // descriptor write after it, since a GATT client handles one outstanding operation
                // at a time. The device's reply to "ae" is the 7-byte packet that triggers "ab".
                mainHandler.postDelayed({
                    writeData(buildPacket("ae"))
                }, 1500L)
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            // Reads the packet from the characteristic's value. Null or empty packets are dropped,
            // since handleNotification decides by size.
            if (characteristic != null) {
                val value = characteristic.value
                if (value != null && value.isNotEmpty()) {
                    handleNotification(value)
                }
            }
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            super.onCharacteristicRead(gatt, characteristic, status)
            characteristic.value?.size?.let {
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            characteristic.value?.size?.let {
            }
        }

        // Runs whatever status the MTU exchange reports, because the code does not check status.
        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            // With the MTU request done, the cuff's notification descriptor (CCCD) is written:
            // the cuff sends nothing until it is.
            val notifyChar = this@BluetoothBpHandler.gatt?.getService(serviceUuid)?.getCharacteristic(notifyUuid) ?: return
            notifyChar.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))?.let {
                it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                this@BluetoothBpHandler.gatt?.writeDescriptor(it)
            }
        }
    }

    /**
     * Holds devices already seen in this scan, so each is handled once. initScanCallbacks clears
     * both lists at every startScan.
     */
    private val foundDevices = ArrayList<BluetoothDevice>()
    private val scanResults = ArrayList<AdvertisementData>()
    private val appContext: Context = context
    private val methodChannel: MethodChannel = channel

    /**
     * Returns true when the method was handled here, and false so the caller can pass the call on.
     */
    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        when (call.method) {
            ChannelNames.deviceSupport -> {
                // API 18 is the first Android level with Bluetooth LE.
                result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                return true
            }
            ChannelNames.startMeasure -> {
                startMeasure()
                return true
            }
            ChannelNames.checkPermission -> {
                val btManager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                if (btManager?.adapter?.isEnabled != true) {
                    // -1 covers both a missing Bluetooth service or adapter and Bluetooth switched
                    // off. This check comes before the permission check.
                    result.success(-1)
                    return true
                }
                val permissionMissing = { permission: String ->
                    ContextCompat.checkSelfPermission(appContext, permission) !=
                        android.content.pm.PackageManager.PERMISSION_GRANTED
                }
                // -2 only when neither location permission has been granted
                if (permissionMissing(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                    permissionMissing(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    result.success(-2)
                } else {
                    result.success(0)
                }
                return true
            }
            ChannelNames.openBluetooth -> {
                // The enable request answers 0 when Bluetooth ends up on and -1 otherwise.
                bluetooth.requestEnable { isEnable: Boolean ->
                    result.success(if (isEnable) 0 else -1)
                }
                return true
            }
            ChannelNames.startScan -> {
                logMessage("startScan-->")
                val adapter = BluetoothAdapter.getDefaultAdapter()
                // With no adapter or Bluetooth off, no scan is started.
                if (adapter == null || !adapter.isEnabled) {
                    return true
                }
                // Clearing the target first keeps an address from an earlier scan from triggering
                // a connect in this one.
                targetAddress = ""
                (call.arguments as Map<*, *>).let { args ->
                    if (args.containsKey("address")) {
                        val address = args["address"]?.toString() ?: ""
                        if (address.isNotEmpty()) {
                            targetAddress = address
                            // If the existing handle already belongs to the requested device, it
                            // reconnects at once instead of waiting for an advertisement.
                            gatt?.let { gattConn ->
                                if (gattConn.device?.address == targetAddress) {
                                    gattConn.connect()
                                }
                            }
                        }
                    }
                }
                // Caches the adapter for connectDevice and stopScan, which both read this field.
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                if (bluetoothAdapter == null) {
                    Toast.makeText(appContext, "蓝牙不可用", Toast.LENGTH_LONG).show()
                    return true
                }
                // Callback objects are created once and reused. This matters because stopScan must
                // pass the same object that started the scan.
                initScanCallbacks()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    logMessage("startScan-->  >= 21")
                    leScanner = bluetoothAdapter!!.bluetoothLeScanner
                    // Low latency with a zero report delay delivers each advertisement through
                    // onScanResult instead of in batches.
                    scanSettings = ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(0)
                        .build()
                    // With no filters every advertiser is reported, and the name check in the
                    // callback does the filtering.
                    leScanner!!.startScan(null, scanSettings, scanCallback)
                } else {
                    logMessage("startScan-->  < 21")
                    bluetoothAdapter!!.startLeScan(leScanCallback)
                }
                return true
            }
            ChannelNames.stopScan -> {
                stopScan()
                return true
            }
            ChannelNames.disconnect -> {
                // The outcome arrives in onConnectionStateChange, which closes and clears the
                // handle.
                gatt?.disconnect()
                return true
            }
            ChannelNames.measureState -> {
                result.success(if (measureState == MeasureState.measuring) 1 else 0)
                return true
            }
            ChannelNames.connect -> {
                if (bluetoothAdapter == null) {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                }
                val adapter = bluetoothAdapter
                if (adapter == null) {
                    result.success(false)
                    return true
                }
                val args = call.arguments as Map<*, *>
                // A missing key turns into the text "null" here.
                val address = args["address"].toString()
                // An earlier connect still waiting is given up: connectDevice closes its handle.
                pendingResult?.success(false)
                pendingResult = result
                connectDevice(address)
                return true
            }
        }
        return false
    }

    /**
     * Resets the per-scan lists and builds the callback for this API level.
     */
    private fun initScanCallbacks() {
        // Treats null, empty and the literal text "null" as no name
        val isEmptyString = { value: String? ->
            value.isNullOrEmpty() || value.lowercase() == "null"
        }
        foundDevices.clear()
        scanResults.clear()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (scanCallback == null) {
                scanCallback = object : ScanCallback() {
                    override fun onBatchScanResults(results: List<ScanResult?>?) {
                        super.onBatchScanResults(results)
                        logMessage("results-->results  " + Gson().toJson(results) + " ")
                    }

                    override fun onScanFailed(errorCode: Int) {
                        super.onScanFailed(errorCode)
                        logMessage("onScanFailed-->errorCode  $errorCode ")
                    }

                    override fun onScanResult(callbackType: Int, result: ScanResult?) {
                        super.onScanResult(callbackType, result)
                        val scanResult = result ?: return
                        val device = scanResult.device
                        // Unnamed devices are not added to foundDevices, so they are checked again
                        // if a later advertisement carries a name.
                        if (isEmptyString(device.name) || foundDevices.contains(device)) {
                            return
                        }
                        val keptGatt = gatt

                        // If there is no handle, this compares null with targetAddress, which is
                        // never equal, so control goes to the else branch. This check runs for
                        // every newly seen named device, not only the target.
                        if (keptGatt?.device?.address == targetAddress) {
                            keptGatt?.connect()
                        } else {
                            if (targetAddress.isNotEmpty()) {
                                if (device.address == targetAddress) {
                                    connectDevice(targetAddress)
                                }
                            }
                        }
                        // A device is recorded before the name filter, so a non-matching named
                        // device is not examined again during this scan.
                        foundDevices.add(device)
                        val deviceName = "${device.name}"
                        // A substring match, so for example "XHX-B2" also passes.
                        if (deviceName.contains("BPM") || deviceName.contains("XHX-B") ||deviceName.contains("ysjk-bp")) {
                            val advData = AdvertisementData()
                            advData.localName = device.name
                            advData.address = device.address
                            advData.setRssi(scanResult.rssi)
                            // Appends the last four hex digits of the address and uppercases the
                            // whole name. For example, "BPM" at AA:BB:CC:DD:EE:1f becomes "BPM
                            // EE1F".
                            advData.localName = "${advData.localName} ${advData.address!!.replace(":", "").substring(advData.address!!.replace(":", "").length - 4)}".uppercase(Locale.getDefault())
                            scanResults.add(advData)
                            // Dart receives the raw address for connecting and the decorated name
                            // for display.
                            val map = mapOf("address" to advData.address, "name" to advData.localName)
                            methodChannel.invokeMethod(ChannelNames.updateDeviceList, map)
                        }
                    }
                }
            }
        } else {
            if (leScanCallback == null) {
                // Unlike the newer path, this one records unnamed devices and can take the name
                // from the parsed advertisement.
                leScanCallback = LeScanCallback { bluetoothDevice, rssi, scanRecord ->
                    logMessage("onScanResult-->  ${bluetoothDevice.name} = ${bluetoothDevice.address}")
                    if (foundDevices.contains(bluetoothDevice)) {
                        return@LeScanCallback
                    }
                    foundDevices.add(bluetoothDevice)
                    if (targetAddress.isNotEmpty()) {
                        if (bluetoothDevice.address == targetAddress) {
                            connectDevice(targetAddress)
                        }
                    }
                    // When parsing gives nothing, the device is dropped but stays in foundDevices,
                    // so it is not retried during this scan.
                    val advData = AdvertisementParser.parse(scanRecord)
                        ?: return@LeScanCallback
                    // The device's own name wins over the parsed one whenever it is present.
                    if (!isEmptyString(bluetoothDevice.name)) {
                        advData.localName = bluetoothDevice.name
                    }
                    advData.address = bluetoothDevice.address
                    advData.setRssi(rssi)
                    val localName = advData.localName
                    if (localName.isNullOrEmpty()) {
                        return@LeScanCallback
                    }
                    if (localName.contains("BPM") || localName.contains("XHX-B")|| localName.contains("ysjk-bp")) {
                        // Uses the same suffix and uppercasing as the newer path. A device seen by
                        // either path shows the same name.
                        advData.localName = "${advData.localName} ${advData.address!!.replace(":", "").substring(advData.address!!.replace(":", "").length - 4)}".uppercase(Locale.getDefault())
                        scanResults.add(advData)
                        val map = mapOf("address" to advData.address, "name" to advData.localName)
                        methodChannel.invokeMethod(ChannelNames.updateDeviceList, map)
                    }
                }
            }
        }
    }

    private fun stopScan() {
        // Exceptions are printed and swallowed, and with Bluetooth off it returns without stopping
        // anything.
        try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter == null || !adapter.isEnabled) {
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                leScanner?.stopScan(scanCallback)
            } else {
                bluetoothAdapter?.stopLeScan(leScanCallback)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Fixed 4-byte header, the command bytes, then a check byte computed from index 1 on
    private fun buildPacket(code: String): ByteArray {
        val command = HexUtil.hexStringToByteArray(code)
        val prefix = byteArrayOf(
            0x02.toByte(),
            0x40.toByte(),
            0xDC.toByte(),
            0x01.toByte()
        )
        // For "ae" the packet is 4 + 1 + 1 = 6 bytes, and the check byte sits at index 5.
        val packet = ByteArray(prefix.size + command.size + 1)
        System.arraycopy(prefix, 0, packet, 0, prefix.size)
        System.arraycopy(command, 0, packet, prefix.size, command.size)
        val checkIndex = packet.size - 1
        packet[checkIndex] = HexUtil.xorChecksum(packet, 1, checkIndex)
        return packet
    }

    /**
     * Returns false when the handle, service or characteristic is missing. Otherwise it returns
     * whether writeCharacteristic accepted the write. Every caller ignores the result.
     */
    private fun writeData(data: ByteArray): Boolean {
        val service = this@BluetoothBpHandler.gatt?.getService(serviceUuid) ?: return false
        val char = service.getCharacteristic(writeUuid) ?: return false
        // The bytes are stored on the characteristic object and then written, the pre-API-33 way
        // of writing a characteristic.
        char.value = data
        return this@BluetoothBpHandler.gatt?.writeCharacteristic(char) == true
    }

    // The packet length tells which kind of message the device sent
    private fun handleNotification(data: ByteArray) {
        // Sizes other than 6, 7, 10 and 17 are ignored.
        when (data.size) {
            6 -> {
                logMessage(" 6 -> currentVolume =  " + data[4] + " ")
            }

            7 -> {
                // A 7-byte packet with 0xAE at index 2 is the reply to "ae". It leads to "ab"
                // being sent on the main thread.
                if (data[2] == 0xAE.toByte()) {
                    logMessage(" 7 -> currentVolume =  " + data[4] + " ")
                    logMessage(" 7 -> electric_quantity =  " + data[5] + "% ")
                    mainHandler.post { sendCommandAb() }
                } else {
                    // Only the first progress packet after a start stamps the time and tells Dart
                    // the measurement began. Later progress packets are only logged.
                    if (measureState != MeasureState.measuring) {
                        measureStartTime = System.currentTimeMillis()
                        measureState = MeasureState.measuring
                        mainHandler.post { notifyMeasureStarted() }
                    }
                    logMessage("测量过程中  " + data.contentToString())
                }
            }

            10 -> {
                // A 10-byte packet puts the state back to connected, whatever it was.
                measureState = MeasureState.connected
                logMessage(" 10 -> mainVersion = " + data[6] + " + subVersion =  " + data[7] + " ")
            }

            17 -> {
                // Compares the signed byte value, which works because both constants are below
                // 0x80.
                if (data[4].toInt() == 0x1C || data[4].toInt() == 0x1D) {
                    measureState = MeasureState.endMeasure
                    // The two-byte fields start at offsets 5, 7 and 11. Bytes 9 and 10 are not
                    // read.
                    val pressureHight = HexUtil.bytesToInt(data, 5, 2)
                    val pressureLow = HexUtil.bytesToInt(data, 7, 2)
                    val heartRate = HexUtil.bytesToInt(data, 11, 2)
                    logMessage(" 17 -> pressureHight =" + pressureHight + "  pressureLow =" + pressureLow + " heartRate =" + heartRate + "  ")
                    measureEndTime = System.currentTimeMillis()
                    mainHandler.post { notifyMeasureResult(pressureHight, pressureLow, heartRate) }
                } else {
                    // Any other value at index 4 counts as a failed measurement. Dart is told it
                    // stopped, and byte 12 is only logged.
                    measureState = MeasureState.error

                    mainHandler.post { notifyMeasureStopped() }
                    val errorCode = data[12]
                    logMessage(" 17 ->errorCode =$errorCode  ")
                }
            }
        }
    }
    /**
     * bluetoothAdapter is non-null here because the connect call sets it first, and scan callbacks
     * run only after startScan has set it.
     */
    private fun connectDevice(address: String) {
        val device = bluetoothAdapter!!.getRemoteDevice(address)
        // autoConnect is false, so a device out of range fails this attempt rather than waiting.
        // An earlier handle is closed first, so its callbacks can't act on the new one.
        gatt?.close()
        gatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * The state becomes startMeasure, not measuring, so the first progress packet still sends the
     * started event and overwrites this start time.
     */
    private fun startMeasure() {
        measureStartTime = System.currentTimeMillis()
        measureState = MeasureState.startMeasure
        // Writes from the main thread, the same thread as the setup writes posted from the GATT
        // callbacks.
        mainHandler.post { sendCommandA1() }
    }

    /**
     * Sent only in reply to the device's answer to "ae".
     */
    private fun sendCommandAb() {
        writeData(buildPacket("ab"))
    }

    private fun sendCommandA1() {
        writeData(buildPacket("a1"))
    }

    private fun notifyMeasureStarted() {
        methodChannel.invokeMethod(ChannelNames.measureState, 1)
    }

    private fun notifyMeasureStopped() {
        methodChannel.invokeMethod(ChannelNames.measureState, 0)
    }
    /**
     * Dart gets state 0 before the result map. The address is empty when no handle remains.
     */
    private fun notifyMeasureResult(high: Int, low: Int, heartRate: Int) {
        methodChannel.invokeMethod(ChannelNames.measureState, 0)
        val map = mapOf(
            "high" to high,
            "low" to low,
            "rate" to heartRate,
            "startMeasureTime" to measureStartTime,
            "endMeasureTime" to measureEndTime,
            "address" to (gatt?.device?.address ?: "")
        )
        methodChannel.invokeMethod(ChannelNames.measureResult, map)
    }

    /**
     * Logs at error level under a fixed tag and returns the byte count that Log.e reports.
     */
    private fun logMessage(message: String): Int {
        return Log.e("ChanelMethodHandler", message)
    }
}
