/*
 * Keeps one Bluetooth RFCOMM link to a glucose meter: it bonds first if needed, then connects,
 * reads NUL-terminated JSON messages and passes glucose readings to Flutter over a MethodChannel.
 * The connection state in _state (0, 1 or 2) is observed, and each real change is posted to the
 * main-looper handler, which notifies Observable observers and shows a toast on failure or
 * disconnect. A heartbeat loop driven by message 100 writes "heart" on a worker thread and
 * reschedules itself, and it drops the state to 0 once lastActivityTime is older than the current
 * timeout. Callers start with connectTo, then call handleBonded or checkBondTimeout from bond
 * events, and channel must be set before any data arrives.
 */
package app.bluetooth.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.widget.Toast
import com.quanovo.huayi.HuayiPlugin
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Observable
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.properties.Delegates
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A process-wide singleton: the constructor is private, so the only instance is the one built
 * lazily on first access to instance.
 */
class GlucoseDevice private constructor() : Observable() {
    /**
     * Read in sendGlucoseData, so if data arrives before this is assigned, that access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var channel: MethodChannel
    companion object {
        private val instance_delegate: Lazy<GlucoseDevice> = lazy { GlucoseDevice() }
        val instance: GlucoseDevice by instance_delegate
    }


    private var socket: BluetoothSocket? = null
    var serverSocket: BluetoothServerSocket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null
    private var address: String? = null
    /**
     * Set when a connect starts and on every response with code 200; the heartbeat check compares
     * the current time against it.
     */
    var lastActivityTime: Long = 0
    private var bondStartTime: Long = 0
    val UUID_STR = "a60f35f0-b93a-11de-8a39-08002009c666"

    /** 连接状态：0 未连接，1 连接中，2 已连接 */
    private var _state: Int by Delegates.observable(0) { property, old, new ->

        //状态回调
        Log.e("HuayiDevice", "observable =  " + property + " old = $old new = $new")
        // The toast depends on the state being left: leaving 1 means the connection attempt
        // failed, and leaving 2 means an open link was lost.
        if (new == 0) {
            when (old) {
                1 ->
                    handler.post {
                        Toast.makeText(HuayiPlugin.context, "连接失败", Toast.LENGTH_LONG).show()
                    }
                2 ->
                    handler.post {
                        Toast.makeText(HuayiPlugin.context, "断开连接", Toast.LENGTH_LONG).show()
                    }
            }
        }
        // Only real changes notify, so setting 0 again when already 0 reaches no observer;
        // observers are always called on the main thread because the notify is posted there.
        if (new != old) {
            handler.post {
                setChanged()
                notifyObservers(new)
            }
        }
    }

    /** 心跳超时相关 */
    private val connectTimeout = 5000L
    private val syncTimeout = 15000L
    private val syncHeartbeatInterval = 5000L
    private val heartbeatInterval = 15000L
    /**
     * While connected, no response for 15000 ms ends the link; while connecting or idle, the limit
     * is 5000 ms.
     */
    fun getTimeout(): Long {
        return if (_state == 2)
            syncTimeout else connectTimeout
    }

    /**
     * While connected, a heartbeat is sent every 5000 ms, so several beats fit inside the 15000 ms
     * timeout.
     */
    fun getHeartbeatDelay(): Long {
        return if (_state == 2)
            syncHeartbeatInterval else heartbeatInterval
    }

    /**
     *  状态转换 Handler
     */
    val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Each tick either ends the link or sends a heartbeat, and the heartbeat schedules the
            // next tick, so the loop runs until it times out or removeMessages(100) is called.
            if (msg.what == 100) {
                Log.e("HuayiDevice", "handleMessage = msg.what == 100 ")
                if (System.currentTimeMillis() - lastActivityTime >= getTimeout()) {
                    Log.e(
                        "HuayiDevice",
                        "handleMessage timeOut current = ${System.currentTimeMillis()} last = $lastActivityTime "
                    )
                    // Only the state changes here; the sockets stay open until closeSockets runs.
                    _state = 0
                } else {
                    sendHeartbeat()
                }
            }
        }
    }

    /**
     *  写入信息
     */
    private fun writeMessage(api: String) {
        try {
            // socket must be non-null here, because a null socket throws NullPointerException,
            // which this catch does not handle; the stream is stored so closeSockets can close it.
            outputStream = socket!!.getOutputStream()
            // The added space is one UTF-8 byte, and it is overwritten with the NUL terminator, so
            // "{}" is sent as 7B 7D 00.
            val api = api + " "
            val bytes = api.toByteArray(Charsets.UTF_8)
            bytes[bytes.size - 1] = 0x00.toByte()
            outputStream!!.write(bytes)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     *  信息回复
     */
    fun sendDataReply(array: JSONArray) {
        // Echoes the glucose_id of every received record, for example
        // {"send":"glucose_data_reply","glucose_data":["a","b"]}; a record that is not an object
        // or has no id throws to the caller.
        var obj = JSONObject()
        obj.put("send", "glucose_data_reply")
        val ids = JSONArray()
        for (i in 0 until array.length()) {
            val item = array.get(i) as JSONObject
            ids.put(item.getString("glucose_id"))
        }
        obj.put("glucose_data", ids)
        //将JSONObject转为JSON格式
        val api = obj.toString()

        writeMessage(api)
    }

    /**
     *  校验心跳超时
     */
    private fun checkTimeout() {
        // Clearing pending ticks first keeps a single heartbeat chain instead of several running
        // in parallel.
        handler.removeMessages(100)
        handler.sendEmptyMessage(100)
    }

    /**
     *  发送心跳
     */
    private fun sendHeartbeat() {
        // The write runs off the main thread because socket writes can block, and the finally
        // block reschedules the check even when the write fails, so a dead link still times out.
        thread {
            var obj = JSONObject();
            obj.put("send", "heart");
            try {
                val api = obj.toString() + " "
                val bytes = api.toByteArray(Charsets.UTF_8)
                bytes[bytes.size - 1] = 0x00.toByte()
                socket?.outputStream?.write(bytes)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                handler.sendEmptyMessageDelayed(100, getHeartbeatDelay())
            }
        }
    }

    /**
     *  断开连接
     */
    fun disconnect() {
        // closeSockets clears the address and stops the heartbeat before the state drops, so a
        // connected link still gets its disconnect toast.
        closeSockets()
        _state = 0
    }

    /**
     *  处理绑定后连接 Response
     */
    private fun handleResponse(result: String) {
        try {
            // 将返回的数据转成JSONObject，然后根据里面的键获取值
            val obj = JSONObject(result)
            // A missing code reads as 0; only 200 refreshes the activity time and marks the link
            // connected, and that happens before a missing "data" object throws below.
            val code: Int = obj.optInt("code")
            if (code == 200) {
                lastActivityTime = System.currentTimeMillis()
                _state = 2
            }
            val data: JSONObject = obj.getJSONObject("data")
            val status: String = data.getString("status")
            if (status.equals("glucose_data_send", ignoreCase = true)) {
                val array: JSONArray = data.getJSONArray("glucose_data")
                //恢复对象并更新数据
                if (array.length() > 0) {
                    // readLoop runs on a worker thread, while Flutter method channels must be
                    // called on the platform main thread.
                    val mainLooper = Looper.getMainLooper();
                    android.os.Handler(mainLooper).post({
                        sendGlucoseData(array, this)
                    });
                }
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Blocks on the calling thread and returns only after a read throws.
     */
    private fun readLoop(socket: BluetoothSocket) {
        reading = true
        val buffer = ByteArray(1024)
        // The bytes of a message whose NUL terminator has not arrived yet.
        val message = ByteArrayOutputStream()
        try {
            inputStream = socket.inputStream
            while (reading) {
                val bytes = inputStream!!.read(buffer)
                if (bytes != -1) {
                    // Each message ends in one NUL byte. A read may hold part of a message, or the
                    // end of one message and the start of the next.
                    for (i in 0 until bytes) {
                        // Bytes up to a NUL form one message, so a read of `{"a":1}\0{"b"` handles
                        // the first message and keeps `{"b"` for the next read.
                        if (buffer[i] != 0x00.toByte()) {
                            message.write(buffer[i].toInt())
                            continue
                        }
                        // The message is decoded only once it is complete, so a multibyte
                        // character split across two reads still decodes correctly.
                        val result = message.toString("UTF-8")
                        message.reset()
                        handleResponse(result)
                        println("result == $result")
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // Starts a timeout check: if nothing arrived within the limit the state falls to 0,
            // otherwise a heartbeat is sent and the check repeats.
            checkTimeout()
        }
    }

    /**
     * Blocks while the socket connects and while readLoop runs, so callers run it on a new thread;
     * it does nothing once closeSockets has cleared the address.
     */
    private fun connect() {
        if (address != null) {
            try {
                _state = 1
                lastActivityTime = System.currentTimeMillis()
                var adapter = BluetoothAdapter.getDefaultAdapter()
                val device = adapter.getRemoteDevice(address)
                val uuid = UUID.fromString(UUID_STR)
                socket = device.createInsecureRfcommSocketToServiceRecord(uuid)
                serverSocket =
                    adapter.listenUsingRfcommWithServiceRecord("bluetoothserver", uuid)
                // Blocks until connected; a failure throws to the catch below, which sets the
                // state back to 0.
                socket?.connect()
                thread {
                    if (socket?.isConnected == true) {
                        _state = 2
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                _state = 0
                return
            }
            // readLoop handles IOException itself, so this catch only sees other exceptions, and
            // it retries a heartbeat after 3000 ms.
            try {
                readLoop(socket!!)
            } catch (e: Exception) {
                e.printStackTrace()
                handler.postDelayed({
                    sendHeartbeat()
                }, 3000)
            }
        }
    }


    /**
     * The fields are nulled only if every close succeeds, because the first IOException skips the
     * remaining steps.
     */
    private fun closeSockets() {
        try {
            address = null
            handler.removeMessages(100)
            inputStream?.close()
            outputStream?.close()
            socket?.close()
            serverSocket?.close()
            socket = null
            serverSocket = null
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * An unbonded device starts bonding and waits for handleBonded; a bonded one drops any old
     * link and reconnects after 2000 ms on a worker thread.
     */
    fun connectTo(address: String) {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        //没配对
        if (device.bondState == BluetoothDevice.BOND_NONE) {
            this.address = address
            _state = 1
            val bonding = device.createBond()
            bondStartTime = System.currentTimeMillis()
            // createBond returning false means bonding never started, so the state goes from 1 to
            // 0 and the connection-failed toast appears.
            if (!bonding) {
                _state = 0
                return
            }
        } else {
            closeSockets()
            device.createBond()
            this.address = address
            thread {
                try {
                    Thread.sleep(2000)
                    handler.post {
                        Toast.makeText(HuayiPlugin.context, "开始连接", Toast.LENGTH_LONG).show()
                    }
                    connect()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private var reading = false

    /**
     * Acts only while the state is 1: once the time check passes, the state falls to 0, which
     * notifies observers, and a bind-failed toast is posted.
     */
    fun checkBondTimeout() {
        //没有开始绑定
        if (_state != 1) return
        //未超时
        if (System.currentTimeMillis() < bondStartTime) return
        _state = 0
        handler.post {
            showBindFailed()
        }
    }

    fun handleBonded() {
        handler.post {
            showBindSuccess()
        }
        // connect blocks, so it runs on its own thread; this catch covers only errors in starting
        // that thread.
        try {
            thread {
                connect()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/** 添加辅助方法 */
private fun GlucoseDevice.showBindFailed() {
    // Builds a toast, so it must run on the main thread, and both callers post it through handler.
    Toast.makeText(HuayiPlugin.context, "绑定失败", Toast.LENGTH_LONG).show()
}

private fun GlucoseDevice.showBindSuccess() {
    Toast.makeText(HuayiPlugin.context, "绑定成功", Toast.LENGTH_LONG).show()
}

/**  同步血糖数据并回复设备  */
private fun GlucoseDevice.sendGlucoseData(array: JSONArray, device: GlucoseDevice) {
    // Each record is sent separately: "5.6" becomes 5.6, and a missing or non-numeric value
    // becomes 0.0; the time is parsed in the default time zone into epoch milliseconds.
    val len = array.length()
    var format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    if (len > 0) {
        var value = 0.0
        var time = 0L
        for (i in 0 until len) {
            try {
                val item = array.getJSONObject(i)
                val glucose = item.optString("glucose_value")
                value = if (glucose != null) glucose.toDoubleOrNull() ?: 0.0 else 0.0
                val glucoseTime = item.optString("glucose_time")
                // A bad time throws ParseException, which skips only this record; its id is still
                // listed in the reply.
                time = format.parse(glucoseTime).time
                channel.invokeMethod("sync_data", mapOf("data" to value, "time" to time))


            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    // The reply is sent after the loop even when some records failed to parse.
    try {
        device.sendDataReply(array)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
