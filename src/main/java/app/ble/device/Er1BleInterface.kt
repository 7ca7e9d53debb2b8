/*
 * Manages one BLE link to an ER1 heart-rate device. It opens the connection through
 * LepuBleConnection, collects incoming notification bytes into framed responses and handles each
 * response by its command. Once connected, it asks for real-time data every second and turns the
 * readings into running average, maximum and elapsed-time values for data listeners, between
 * startRecording and getHeartRateResult. A file-download chain works through a queue of file names
 * one request at a time (start, data by offset, end), saves each file to internal storage and
 * queues more names found in file_list.txt. Connection callbacks set or clear the connected flag,
 * which gates every outgoing command, and are forwarded to connection listeners.
 */
package app.ble.device

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.util.Log
import app.ble.er1.device.support.Er1Checksum
import app.ble.er1.record.Er1RecordFile
import app.ble.er1.util.ByteUtils
import app.ble.er1.util.StringUtils
import app.callback.ConnectItemListener
import app.callback.HeartRateDataListener
import app.storage.PrefsStore
import com.google.gson.Gson
import com.welsanex.lepuble.ble.cmd.Er1BleCmd
import com.welsanex.lepuble.ble.cmd.Er1BleResponse.Er1File
import com.welsanex.lepuble.ble.cmd.Er1BleResponse.Er1FileList
import com.welsanex.lepuble.ble.cmd.Er1BleResponse.Er1Response
import com.welsanex.lepuble.ble.cmd.Er1BleResponse.RtData
import com.welsanex.lepuble.ble.cmd.Er1BleResponse.RtRriData
import com.welsanex.lepuble.ble.cmd.UniversalBleCmd
import com.welsanex.lepuble.ble.obj.ConnectItem
import com.welsanex.lepuble.ble.obj.Er1DataController
import com.welsanex.lepuble.ble.obj.HeartRateResult
import com.welsanex.lepuble.ble.obj.LepuDevice
import com.welsanex.lepuble.ble.obj.RTHeartRateInfo
import com.welsanex.lepuble.objs.SpeedTest
import no.nordicsemi.android.ble.data.Data
import no.nordicsemi.android.ble.observer.ConnectionObserver
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.DecimalFormat
import kotlin.experimental.inv

/**
 * ER1 设备 BLE 接口封装
 * 负责连接管理、命令发送、数据解析与监听器维护
 */
class Er1BleInterface : ConnectionObserver, LepuBleConnection.DataListener {
    /**
     * Truncated copy of avgHeartRateExact that goes to listeners and into the final result; for
     * example 72.9 becomes 72.
     */
    private var avgHeartRate: Int = 0
    private lateinit var context: Context
    // 连接状态与缓冲区
    var connected = false
        private set
    private var connecting = false
    /**
     * Bytes received but not yet consumed as a complete packet, or null when nothing is pending; a
     * partial packet waits here until later notifications complete it.
     */
    private var receiveBuffer: ByteArray? = null
    // 文件读取与心率统计
    private var currentFileName: String? = null
    /**
     * The file being downloaded: set by a successful read-start response and cleared after the
     * read-end response is handled.
     */
    var currentFile: Er1File? = null
        private set
    /**
     * Incremented on every processNextFile call made while reading files, including the last call
     * that finds the queue empty.
     */
    private var fileRequestCount: Int = 0
    private var maxHeartRate: Int = 0
    /**
     * Running mean of the positive heart rates since startRecording; sampleCount is the number of
     * readings it covers.
     */
    private var avgHeartRateExact = 0.0
    private var sampleCount = 0
    var heartRate = 0
        private set
    private var elapsedSeconds = 0  // 每次发送实时数据指令时递增
    private var startTime: Long = 0
    var recording = false
        private set
    /**
     * Set when a result is taken, so later real-time updates keep showing the last elapsed-time
     * text instead of a dash.
     */
    private var stopped = false
    private var lastTimeText = "-"
    // 监听器
    private val connectionListeners = ArrayList<ConnectItemListener>()
    private val dataListeners = ArrayList<HeartRateDataListener>()

    lateinit var manager: LepuBleConnection
    lateinit var device: BluetoothDevice
    // 实时数据轮询任务
    private val handler = Handler()
    /**
     * The same instance is posted and removed, which is what lets stopRtTimer cancel it.
     */
    private val rtDataTask = RtDataTask()  // 定时发送获取实时数据的指令

    // 文件列表中的文件名
    private val fileListName = "file_list.txt"

    private inner class RtRriTask : Runnable {
        /**
         * 定时发送获取实时RRI数据的指令
         */
        override fun run() {
            handler.postDelayed(this, 1000)  // 每秒执行一次，即一秒发送一次指令，故elapsedSeconds为秒
            if (connected) {
                elapsedSeconds++
                requestRtRri()
            }
        }
    }

    private inner class RtDataTask : Runnable {
        /**
         * 定时发送获取实时心率等信息的指令
         */
        override fun run() {
            // Rescheduling comes first, so the task keeps ticking every second while disconnected
            // and only skips the request; it stops only when its callback is removed from the
            // handler.
            handler.postDelayed(this, 1000)  // 每秒执行一次，即一秒发送一次指令，故elapsedSeconds为秒
            if (connected) {
                elapsedSeconds++
                requestRtData()
            }
        }
    }

    // 文件列表相关队列
    private val pendingFileNames: MutableList<ByteArray> = ArrayList()
    /**
     * True while the download chain runs; processNextFile does nothing when it is false, so the
     * chain ends once the queue is empty.
     */
    private var readingFiles = false
    /**
     * Running total of names and chunks queued; it is only ever increased.
     */
    private var fileCount = 0

    /**
     * 处理设备返回的响应
     * @param response 设备响应数据
     */
    private fun handleResponse(response: Er1Response) {
        Log.d(TAG, "received: " + response.cmd)
        // File responses move the download chain forward by sending the next request from inside
        // this handler, so each reply starts exactly one next step.
        when (response.cmd) {
            UniversalBleCmd.GET_INFO -> {
                val content = response.content
                val device: LepuDevice = LepuDevice(content)
                if (!dataListeners.isEmpty()) {
                    for (listener in dataListeners) {
                        // Device info is turned into JSON with Gson and given to each listener as
                        // a string.
                        listener.onMessage(Gson().toJson(device))
                    }
                }
            }
            UniversalBleCmd.RT_DATA -> {
                val content = response.content
                val rtData: RtData = RtData(content)
                heartRate = rtData.param.hr

                // Zero readings are left out of both the maximum and the average.
                if (heartRate > maxHeartRate && heartRate > 0) {
                    maxHeartRate = heartRate
                }

                // 平均心率计算
                if (heartRate > 0) {
                    // Folds the new reading into the mean without keeping past samples: a mean of
                    // 70 over 2 readings and a new rate of 76 give (140 + 76) / 3 = 72.
                    avgHeartRateExact = (avgHeartRateExact * sampleCount.toDouble() + heartRate.toDouble()) * 1.0 / (sampleCount + 1)
                    avgHeartRate = avgHeartRateExact.toInt()
                    sampleCount++
                }

                val nowTime = System.currentTimeMillis()
                var timeText = "-"
                var statusTimeMs = 0L
                // Elapsed time is formatted as hours, minutes and seconds, two digits each; 3725
                // seconds gives 01:02:05. statusTimeMs stays 0 unless recording.
                if (recording) {
                    val dateDiff = nowTime - startTime
                    statusTimeMs = dateDiff
                    val seconds = dateDiff / 1000
                    val hours = DecimalFormat("00").format(seconds / 3600)
                    val minutes = DecimalFormat("00").format(seconds % 3600 / 60)
                    val secs = DecimalFormat("00").format(seconds % 60)
                    lastTimeText = "$hours:$minutes:$secs"
                    timeText = lastTimeText
                } else if (stopped) {
                    timeText = lastTimeText
                }

                val rtHeartRateInfo = RTHeartRateInfo(
                    avgHeartRate,
                    maxHeartRate,
                    nowTime,
                    rtData.param.hr,
                    timeText,
                    statusTimeMs
                )

                if (!dataListeners.isEmpty()) {
                    for (listener in dataListeners) {
                        listener.onRealTimeHeartRate(rtHeartRateInfo)
                    }
                }

                Log.d(TAG, "ER1 Controller: " + Er1DataController.dataRec.size)
            }

            Er1BleCmd.RT_RRI -> {
                val content = response.content
                val bean: RtRriData = RtRriData(content)
            }
            UniversalBleCmd.READ_FILE_LIST -> {
                val content = response.content
                val fileList: Er1FileList = Er1FileList(content)
                // Names whose trimmed text begins with MKFS are skipped; the rest are added to the
                // queue, and the first one is requested straight away.
                queueFileList(fileList)
                Log.d(TAG, "get file list: $fileList")
                readingFiles = true
                processNextFile()
            }

            // Only a pkgType of 1 counts as success. The content is read as a little-endian file
            // size and reading starts at offset 0; any other type moves on to the next queued
            // file.
            UniversalBleCmd.READ_FILE_START -> if (response.pkgType == 1) {
                currentFile = Er1File(currentFileName!!, ByteUtils.littleBytes2Int(response.content))
                val cmd = UniversalBleCmd.readFileData(0)
                sendCommand(cmd)
                SpeedTest.init()
            } else {
                Log.d(TAG, "read file failed：" + response.pkgType)
                processNextFile()
            }

            UniversalBleCmd.READ_FILE_DATA -> if (currentFile != null) {
                currentFile!!.addContent(response.content)
                if (currentFile != null) {
                    Log.d(
                        TAG, "read file：" + currentFile!!.fileName +
                                " " + currentFile!!.fileSize + " => " +
                                currentFile!!.index.toFloat() / currentFile!!.fileSize
                    )
                }
                Log.d(TAG, "speed in 10s is " + SpeedTest.add(response.content.size))
                // index is sent as the next read offset until it reaches fileSize. With fileSize
                // 2048, an index of 1536 requests offset 1536, while an index of 2048 sends the
                // end command.
                if (currentFile!!.index < currentFile!!.fileSize) {
                    val cmd = UniversalBleCmd.readFileData(currentFile!!.index)
                    sendCommand(cmd)
                } else {
                    val cmd = UniversalBleCmd.readFileEnd()
                    sendCommand(cmd)
                }
            }

            UniversalBleCmd.READ_FILE_END -> {
                Log.d(TAG, "read file finished: " + currentFile?.fileName + " ==> " + currentFile?.fileSize)
                // Every finished file is written under its own name before any special handling by
                // name.
                saveFile(currentFile!!.fileName, currentFile!!.content)
                // file_list.txt holds further names as fixed 16-byte entries; they go onto the
                // same queue and are downloaded in turn.
                if (currentFile?.fileName == fileListName) {
                    readingFiles = true
                    queueChunks(currentFile!!.content)
                }

                if (currentFile?.fileName!!.startsWith("R")) {
                    Er1RecordFile(currentFile!!.content)
                }
                // Both fields are cleared before the next request, so the next start response
                // builds a new file.
                currentFileName = null
                currentFile = null
                processNextFile()
            }
        }
    }

    /**
     * 流程控制：开始读取下一个文件或停止
     */
    private fun processNextFile() {
        if (readingFiles) {
            fileRequestCount++
            if (pendingFileNames.size > 0) {
                // The head of the queue is requested and then removed, so files are read in the
                // order they were queued.
                requestFile(pendingFileNames[0])
                pendingFileNames.removeAt(0)
            } else {
                readingFiles = false
            }
        }
    }

    /**
     * 将文件列表加入待读取队列，过滤掉以"MKFS"开头的文件
     * @param fileList 包含文件名的列表
     */
    private fun queueFileList(fileList: Er1FileList) {
        for (name in fileList.fileList) {
            // Names are compared after trimming, but the raw bytes are what get queued and later
            // sent.
            if (!StringUtils.trimStr(name.toString(Charsets.UTF_8)).startsWith("MKFS")) {
                pendingFileNames.add(name)
                fileCount++
            }
        }
    }

    /**
     * 将文件内容按 16 字节分包加入待读取队列
     * @param content 文件内容
     */
    private fun queueChunks(content: ByteArray) {
        // Only whole 16-byte entries are taken: 40 bytes give 2 entries, and the last 8 bytes are
        // ignored.
        val count = content.size / 16
        for (i in 0 until count) {
            val item = content.copyOfRange(i * 16, (i + 1) * 16)
            pendingFileNames.add(item)
            fileCount++
        }
    }

    /**
     * 停止周期性获取实时数据的轮询任务
     */
    fun stopRtTimer() {
        // Cancels only the pending real-time tick; a download in progress is not affected.
        handler.removeCallbacks(rtDataTask)
    }

    /**
     * 设置震动模式及阈值（使用新命令构建方式）
     */
    fun setVibrate(on: Boolean, threshold1: Int, threshold2: Int) {
        val cmd = UniversalBleCmd.setVibrate(on, threshold1, threshold2)
        sendCommand(cmd)
    }

    /**
     * 开始录制
     */
    fun startRecording() {
        // Resets the statistics so average and maximum cover only this recording; startTime is the
        // base for the elapsed-time text and the result duration.
        recording = true
        stopped = false
        startTime = System.currentTimeMillis()

        // 初始化心率
        avgHeartRate = 0
        avgHeartRateExact = 0.0
        maxHeartRate = 0
        sampleCount = 0
    }

    /**
     * 断开设备连接并清除已绑定的地址
     */
    fun disconnect() {
        // Besides releasing the link, this forgets the address stored by connect.
        this.release()
        clearBoundAddress()
    }

    override fun onDeviceReady(device: BluetoothDevice) {
        connecting = false
        // Sent once the command characteristic is found; onDeviceConnected comes before that.
        val threshold = LepuBluetoothManager.getInstance().getHeartRateThreshold()
        if (threshold > 0) {
            setVibrate(true, threshold, -1)
        }

        val info = ConnectItem()
        info.deviceName = device.name
        info.deviceAddress = device.address
        info.connectState = 6
        info.resultCode = 0
        notifyConnectionState(info)
    }

    override fun onDeviceConnecting(device: BluetoothDevice) {
        connected = false
        Log.d(TAG, "onDeviceConnecting address:" + device.address)
        connecting = true
        val info = ConnectItem()
        info.deviceName = device.name
        info.deviceAddress = device.address
        info.connectState = 2
        info.resultCode = 0
        notifyConnectionState(info)
    }

    override fun onDeviceDisconnecting(device: BluetoothDevice) {
        connected = false
        Log.d(TAG, "onDeviceDisconnecting address: " + device.address)
        connecting = false
        val info = ConnectItem()
        info.deviceName = device.name
        info.deviceAddress = device.address
        info.connectState = 4
        info.resultCode = 0
        notifyConnectionState(info)
    }

    override fun onDeviceDisconnected(device: BluetoothDevice, reason: Int) {
        connected = false
        Log.d(TAG, "onDeviceDisconnected address: " + device.address + " ,reason:" + reason)
        // The polling task is stopped here, so a later connection starts a single new cycle.
        this.stopRtTimer()
        handler.removeCallbacks(RtRriTask())
        connecting = false
        val info = ConnectItem()
        info.deviceName = device.name
        info.deviceAddress = device.address
        info.connectState = 3
        info.resultCode = reason
        this.notifyConnectionState(info)
    }

    override fun onDeviceFailedToConnect(device: BluetoothDevice, reason: Int) {
        connected = false
        Log.d(TAG, "onDeviceFailedToConnect reason:" + reason + " address:" + device.address)
        connecting = false
        val info = ConnectItem()
        info.deviceName = device.name
        info.deviceAddress = device.address
        info.connectState = 5
        info.resultCode = reason
        this.notifyConnectionState(info)
    }

    override fun onDeviceConnected(device: BluetoothDevice) {
        // The flag is set before polling starts, so the first tick can send its request.
        connected = true
        Log.d(TAG, "onDeviceConnected address:" + device.address)
        connecting = false
        this.startRtPolling()

        val info = ConnectItem()
        info.deviceName = device.name
        info.deviceAddress = device.address
        info.connectState = 1
        info.resultCode = 0
        this.notifyConnectionState(info)
    }

    /**
     * 特征值方式的数据回调
     */
    override fun onDataReceived(device: BluetoothDevice?, data: Data?) {
        // Each notification is appended to what is left over from earlier ones before parsing,
        // because one packet can span several notifications.
        if (data != null) {
            val value = data.value
            if (value != null) {
                receiveBuffer = ByteUtils.concat(receiveBuffer, value)
            }
        }
        // 有数据时解析为命令数据
        if (receiveBuffer != null) {
            receiveBuffer = this.parseBuffer(receiveBuffer)
        }
    }

    /**
     * 逐个通知连接状态改变
     */
    private fun notifyConnectionState(info: ConnectItem) {
        if (!connectionListeners.isEmpty()) {
            for (listener in connectionListeners) {
                listener.onConnectItem(info)
            }
        }
    }

    /**
     * 检查是否已连接状态，如果已连接则发送命令
     */
    fun sendCommand(bs: ByteArray) {
        // Commands made while disconnected are dropped without notice; nothing is queued for
        // later.
        if (!connected) {
            return
        }
        manager.sendCommands(bs)
    }

    /**
     * 添加连接状态监听器
     */
    fun addConnectionListener(callback: ConnectItemListener) {
        // Adding the same listener twice has no effect, so it is called once per event.
        if (!connectionListeners.contains(callback)) {
            connectionListeners.add(callback)
        }
    }

    /**
     * 添加实时心率数据监听器
     */
    fun addDataListener(callback: HeartRateDataListener) {
        if (!dataListeners.contains(callback)) {
            dataListeners.add(callback)
        }
    }

    /**
     * 开始周期性发送获取实时数据的命令
     */
    private fun startRtPolling() {
        // The first tick runs 200 ms after connecting, then every 1000 ms.
        handler.postDelayed(rtDataTask, 200)
    }

    /**
     * 解析接收缓冲区为单个命令包并回调处理
     * @param data 原始接收数据
     * @return 剩余未处理数据
     */
    private fun parseBuffer(data: ByteArray?): ByteArray? {
        // Frame layout as read here: a 0xA5 byte, a byte equal to the bitwise inverse of the one
        // after it, a little-endian length at offsets 5 and 6, then len content bytes; the total
        // is 8 + len bytes and the last byte is the checksum.
        if (data != null && data.size >= 6 + 2) { // 至少含一条命令的最小长度
            for (i in 0 until (data.size - 6 - 2 + 1)) {
                if (data[i].compareTo(0xA5.toByte()) == 0 && data[i + 1].compareTo((data[i + 2].inv())) == 0) {
                    val lenBuf = data.copyOfRange(i + 5, i + 5 + 2)
                    val len: Int = ByteUtils.littleBytes2Int(lenBuf)
                    // A header whose full packet has not arrived yet is passed over, and scanning
                    // continues at later offsets.
                    if ((i + 6 + 2 + len) <= data.size) {
                        val cmdBuffer = data.copyOfRange(i, i + 8 + len)
                        val checkSum = cmdBuffer.last()
                        val expected = Er1Checksum.getCheckSum(cmdBuffer)
                        // On a checksum mismatch the candidate is ignored and scanning goes on
                        // from the next byte.
                        if (checkSum == expected) {
                            val cmd = Er1Response(cmdBuffer)
                            Log.d(TAG, "get response: ${ByteUtils.bytes2str(cmdBuffer)}")
                            // The bytes after this packet are parsed again: with 20 buffered bytes
                            // and a 12-byte packet (len 4) at offset 0, bytes 12 to 19 are parsed
                            // next. Any bytes before the header are dropped.
                            this.handleResponse(cmd)
                            // 继续解析剩余数据
                            return parseBuffer(
                                if (i + 8 + len == data.size) null else data.copyOfRange(
                                    i + 6 + 2 + len,
                                    data.size
                                )
                            )
                        }
                    }
                }
            }
        }
        // With no complete, valid packet found, all bytes are returned unchanged and kept for the
        // next notification.
        return data
    }

    private fun logDeviceInit(device: BluetoothDevice) {
        Log.d(TAG, "Device Init")
    }

    /**
     * 开始连接并初始化连接参数与回调
     * @param context 应用上下文
     * @param device 要连接的蓝牙设备
     */
    fun connect(context: Context, device: BluetoothDevice) {
        this.context = context
        // A second call is ignored while the callbacks report a connection in progress or already
        // made.
        if (!connecting && !connected) {
            Log.d(TAG, "try connect: " + device.address)
            manager = LepuBleConnection(context)
            this.device = device
            manager.setConnectionObserver(this)
            manager.setDataListener(this)
            val request = manager.connect(device)
            // Auto-connect is on, each attempt times out after 10 seconds, and up to 3 retries
            // follow 100 ms apart.
            request.useAutoConnect(true)
            request.timeout(10000)
            request.retry(3, 100)
            request.done { logDeviceInit(it) }
            request.enqueue()
            // The address is stored as soon as the request is queued, before the connection
            // succeeds.
            saveBoundAddress(device)
        }
    }

    /**
     * 释放连接资源并停止心率发送
     */
    fun release() {
        // Needs connect to have run first, because manager is set there.
        stopRtTimer()
        manager.disconnect().enqueue()
    }

    /**
     * 请求指定文件的内容（开始读取文件）
     * @param name 文件名（字节数组）
     */
    fun requestFile(name: ByteArray) {
        // The trimmed name is kept for the start response, while the untrimmed bytes are sent to
        // the device.
        currentFileName = StringUtils.trimStr(name.toString(Charsets.UTF_8))
        val cmd = UniversalBleCmd.readFileStart(name, 0)
        sendCommand(cmd)
    }

    /**
     * 获取结束心率结果
     * @param result 结果码
     * @return 构建的结束心率结果对象
     */
    fun getHeartRateResult(result: Int): HeartRateResult {
        // Ending a result freezes the elapsed time text shown in later real-time updates. This
        // needs connect to have run, because device is lateinit.
        recording = false
        stopped = true
        // The duration runs from the last startRecording to now; heartRate is the most recent
        // reading, zero ones included.
        val endTime = System.currentTimeMillis()
        return HeartRateResult(
            startTime,
            endTime,
            endTime - startTime,
            avgHeartRate,
            maxHeartRate,
            result,
            device.address,
            heartRate
        )
    }

    /**
     * 请求实时数据更新
     */
    fun requestRtData() {
        // Called by the one-second task; the reply is handled in the RT_DATA case.
        val cmd = UniversalBleCmd.getRtData()
        sendCommand(cmd)
    }

    fun requestRtRri() {
        val cmd = Er1BleCmd.getRtRri()
        sendCommand(cmd)
    }

    /**
     * 移除连接状态监听器
     */
    fun removeConnectionListener(callback: ConnectItemListener) {
        if (!connectionListeners.isEmpty()) {
            if (connectionListeners.contains(callback)) {
                connectionListeners.remove(callback)
            }
        }
    }

    fun removeDataListener(callback: HeartRateDataListener) {
        if (!dataListeners.isEmpty()) {
            if (dataListeners.contains(callback)) {
                dataListeners.remove(callback)
            }
        }
    }

    private fun saveBoundAddress(device: BluetoothDevice) {
        val address = device.address
        // Null or blank addresses are not stored.
        if (!address.isNullOrBlank()) {
            PrefsStore.putString("bound_address", address, context)
        }
    }

    private fun clearBoundAddress() {
        PrefsStore.remove("bound_address", context)
    }

    /**
     * 保存文件到应用内部存储
     * @param fileName 文件名
     * @param content 文件内容
     */
    private fun saveFile(fileName: String, content: ByteArray) {
        val filesDir = context.getFilesDir()
        val file = File(filesDir, fileName)
        // Names whose resolved path is not directly inside or below the files directory, such as
        // ones containing "..", are logged and not written.
        if (!file.canonicalPath.startsWith(filesDir.canonicalPath + File.separator)) {
            Log.d(TAG, "invalid file name: $fileName")
            return
        }
        if (!file.exists()) {
            file.createNewFile()
        }
        try {
            // Opening the stream replaces any earlier content, so downloading the same name again
            // overwrites the file.
            val fos = FileOutputStream(file)
            fos.write(content)
            fos.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "Er1BleInterface"
    }
}
