/*
 * Bridges a glucose meter's BLE service to a Flutter method channel. Broadcasts from the service
 * reach onReceive, which keeps a small connection state and reports to Dart through invokeMethod.
 * connectDevice parks its Result in pendingResult. A later connected, disconnected or bond-none
 * broadcast answers it. When a bonded device connects, a time sync starts and a delayed check asks
 * for records, either all of them or those since the sequence saved under serialNumber. When
 * reading completes, the newest sequence is saved and every record is sent to Dart;
 * downloadStarted and pendingResult are reset whenever the link drops.
 */
package com.eltalix.obdetor

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.albemex.standard.ble.GlucoseBleService
import com.tencent.mars.xlog.CCLogger
import meter.ble.glucose.common.BleUtils2
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Calls into Dart go through channel, and context is the one passed to BleUtils2.getLastSequence
 * in syncData.
 */
class ObdeTorReceiver(private val channel: MethodChannel,
                       private val context: Context) : BroadcastReceiver() {

    /**
     * Stays null until the serial-number broadcast arrives. It is the key for the last saved
     * sequence, so records read before it arrives are saved under null.
     */
    var serialNumber: String? = null

    private var glucoseService: GlucoseBleService? = null

    private var syncCallback: () -> Unit = {}

    /**
     * Makes startAutoDownload run once per connection. connectDevice, disconnect and bond-none all
     * clear it.
     */
    var downloadStarted = false
    /**
     * A Flutter Result may be answered only once, so every branch that answers it sets it to null
     * straight after.
     */
    var pendingResult: MethodChannel.Result? = null

    fun log(log: String?) {
        Log.i("ObdeTorReceiver", log)
    }

    fun connectDevice(address: String, result: MethodChannel.Result?) {
        downloadStarted = false
        // A null service counts as not connected, so the caller gets false at once instead of
        // waiting for a broadcast.
        val isConnected = glucoseService?.connectDevice(address) ?: false
        if (!isConnected) {
            result?.success(isConnected)
        } else {
            // This is answered later in onReceive with the bond state, or with false if the device
            // disconnects or bonding fails.
            pendingResult = result
        }
    }

    fun postRequestAllRecords() {
        // Handler() with no argument uses the calling thread's looper, so the request runs on a
        // later turn of that thread's loop.
        Handler().post(this::requestAllRecords)
    }

    private fun syncAfterDelay() {
        syncData()
    }

    private fun syncWhenNoRecords() {
        val records = GlucoseBleService.getRecords()
        if (records.size() < 1) {
            syncData()
        }
    }

    private fun requestAllRecords() {
        // When the service returns false, the request is retried once after 300 ms, and the second
        // result is ignored. The sleep blocks the calling thread. With a null service the
        // comparison is false, so nothing is retried.
        if (glucoseService?.requestAllRecords() == false) {
            try {
                Thread.sleep(300)
                glucoseService?.requestAllRecords()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }
    }

    fun requestDataFrom(sequence: Int) {
        if (glucoseService?.requestRecordsSince(sequence) == false) {
            try {
                Thread.sleep(300)
                glucoseService?.requestRecordsSince(sequence)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }
    }

    fun startAutoDownload() {
        if (downloadStarted) {
            return
        }
        downloadStarted = true

        // Uses the same single 300 ms retry as requestAllRecords.
        if (glucoseService?.startTimeSync() == false) {
            try {
                Thread.sleep(300)
                glucoseService?.startTimeSync()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }
    }

    fun setGlucoseService(service: GlucoseBleService?) {
        glucoseService = service
        Log.e(
            "ObdeTorReceiver",
            " glucoseBleService  " + glucoseService + " argument = " + service + ",hashCode = " + hashCode()
        )
    }

    fun setSyncCallback(callback: () -> Unit) {
        syncCallback = callback
    }

    fun syncData() {
        val sequence = BleUtils2.getLastSequence(context, serialNumber)
        log("syncData：$sequence")
        // A negative sequence leads to a full download. For example, -1 calls
        // postRequestAllRecords, while 42 calls requestRecordsSince(42).
        if (sequence < 0) {
            postRequestAllRecords()
        } else {
            requestDataFrom(sequence)
        }
    }

    /**
     * Inside this method, context means the broadcast's parameter, not the field. That parameter
     * is the one passed to BleUtils2.putBoolean and saveLastSequence.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        val action = intent.action
        val extra = intent.getStringExtra("com.albemex.standard.ble.BLE_EXTRA_DATA")
        if (null == action) return
        when (action) {
            "air.SmartLog.android.ble.INTENT_BLE_SERVICE_DISCOVERED" -> {
            }
            "air.SmartLog.android.ble.INTENT_BLE_DEVICE_CONNECTED" -> {

                // For this action the extra holds the device's Bluetooth address.
                val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(extra)

                val isBounded = device.bondState == BluetoothDevice.BOND_BONDED

                if (isBounded) {
                    channel.invokeMethod("device_state", 1)
                }

                log("当前连接的蓝牙设备Address：$extra  isBounded = $isBounded")

                // A waiting connectDevice call gets the bond state. Otherwise only a bonded device
                // is reported to Dart as bounded_device.
                if (pendingResult != null) {
                    pendingResult?.success(isBounded)
                    pendingResult = null
                } else if(isBounded){
                    channel.invokeMethod("bounded_device",  mapOf("address" to extra))
                }

                if(isBounded) {
                    startAutoDownload()
                    // Acts as a fallback: if no record has arrived 5 s after connecting, syncData
                    // runs anyway. Normally the total-count broadcast starts the sync.
                    Handler(Looper.getMainLooper()).postDelayed(this::syncWhenNoRecords, 5000)
                    BleUtils2.putBoolean(
                        context,
                        "com.albemex.standard.ble.IS_AUTO_DOWNLOAD",
                        false
                    )
                }
            }
            "air.SmartLog.android.ble.INTENT_BLE_DEVICE_DISCONNECTED" -> {
                log("蓝牙设备断开连接")
                downloadStarted = false
                pendingResult?.success(false)
                pendingResult = null
                // Clears the shared static record store. This keeps the next connection's records
                // apart, and syncWhenNoRecords then sees zero records.
                GlucoseBleService.getRecords().clear()
                channel.invokeMethod("device_state", 0 )
            }
            "air.SmartLog.android.ble.INTENT_BLE_TOTAL_DOWNLOAD_COUNT" -> {
                log("数据总数目：$extra")
                val count: Int = extra.toString().toInt()
                // A count of zero or less starts no sync. A positive count starts syncData 300 ms
                // later on the main looper.
                if (count > 0) {
                    Handler(Looper.getMainLooper()).postDelayed(this::syncAfterDelay, 300)
                }
            }
            "air.SmartLog.android.ble.INTENT_BLE_TIMESYNC_RESULT" -> {
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val date = format.format(Calendar.getInstance().time)
                log("向设备同步当前时间成功 $date")
            }
            "air.SmartLog.android.ble.INTENT_BLE_READ_COMPLETED" -> {
                val records = GlucoseBleService.getRecords()
                log("读取设备数据结束 size = ${records.size()}")
                val size = records.size()
                if (size <= 0) return
                // The entry at the last key index supplies the sequence saved for the next sync
                // since that point.
                val data = records[records.keyAt(records.size() - 1)]
                BleUtils2.saveLastSequence(
                    context,
                    serialNumber,
                    data.sequence
                )

                val datas = arrayListOf<Any>()
                for (i in 0 until size) {
                    val record = records[records.keyAt(i)]
                    val item: MutableMap<String, Any> = mutableMapOf()
                    // The raw glucose value is divided by ten, so 1054 becomes 105.4.
                    item["data"] = record.glucoseValue / 10.0;
                    item["ketone"] = record.ketone
                    item["sequence"] = record.sequence
                    item["context"] = record.context
                    item["time"] = record.time
                    item["timeoffset"] = record.timeOffset
                    datas.add(item)
                }

                // Dart receives the full list of record maps, one per entry in the store.
                channel.invokeMethod("sync_data", datas)
                val gson = Gson()

                CCLogger.d("TAG", "receive: ${gson.toJson(datas)}")

                log("sync_data  \n  ${gson.toJson(datas)}")
            }
            "air.SmartLog.android.ble.INTENT_BLE_SERIAL_NUMBER" -> {
                log("设备序列号：$extra")
                // Later calls to getLastSequence and saveLastSequence read this value.
                serialNumber = extra
            }
            "air.SmartLog.android.ble.BLE_ERROR" -> {
                log("发生错误：$extra")
            }
            "air.SmartLog.android.ble.INTENT_BLE_SOFTWARE_VERSION" -> {
                log("版本号：$extra")
            }
            "air.SmartLog.android.ble.BLE_READ_MANUFACTURER" -> {
            }
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {

                val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                val bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)

                log("ACTION_BOND_STATE_CHANGED：${device?.address}  $bond")
            }
            "air.SmartLog.android.ble.INTENT_BLE_OPERATE_FAILED" -> {
                log("Download failed (Code 110)")
            }
            "air.SmartLog.android.ble.INTENT_BLE_CHAR_GLUCOSE_CONTEXT" -> {
                log("获取设备上的数据总数. action = air.SmartLog.android.ble.INTENT_BLE_CHAR_GLUCOSE_CONTEXT")
            }
            "air.SmartLog.android.ble.INTENT_BLE_READ_GREATER_OR_EQUAL" -> {
            }
            "air.SmartLog.android.ble.INTENT_BLE_OPERATE_NOT_SUPPORTED" -> {
                log("Download failed (Code 109)")
            }
            "air.SmartLog.android.ble.BLE_READ_SOFTWARE_REVISION" -> {
                log("The meter\\'s software version does not support.")
            }
            "air.SmartLog.android.ble.BLE_BOND_NONE" -> {
                log("连接蓝牙设备失败")
                // Bonding failure resets the state the same way a disconnect does, but it leaves
                // the record store untouched.
                downloadStarted = false
                channel.invokeMethod("device_state", 0 )
                pendingResult?.success(false)
                pendingResult = null
            }
            "air.SmartLog.android.ble.INTENT_BLE_DEVICE_NOT_SUPPORTED" -> {
                log("当前设备不支持")
            }
            "com.albemex.standard.ble.INTENT_STOP_SCAN" -> {
                log("通知前台停止扫描蓝牙")
                // Runs whatever setSyncCallback installed; the default does nothing.
                syncCallback()
            }
            else -> {
            }
        }
    }
}
