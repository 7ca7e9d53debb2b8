/*
 * Connects Flutter, over a method channel named "bioland", to BleManager so that Bluetooth
 * instruments can be found, connected to and read. Flutter calls arrive in onMethodCall, which
 * answers each through its Result. Three listener objects push later events back over the same
 * channel: newly found devices, connection state as 0 or 1, serial numbers and measurement data.
 * onAttachedToEngine must run first, because it sets the lateinit channel and context that every
 * handler and listener uses. The start and stop scan calls clear scannedDevices, and the search
 * listener fills it.
 */
package app.bluetooth

import android.bluetooth.BluetoothDevice.BOND_BONDED
import android.content.Context
import android.os.Build
import app.storage.BleManager
import ble.callback.BleConnectCallback
import ble.callback.BleDataCallback
import ble.callback.BleSearchCallback
import ble.model.HistoryData
import com.quanovo.base_util.bluetooth
import com.inuker.bluetooth.library.model.BleGattProfile
import com.inuker.bluetooth.library.search.SearchResult
import com.tencent.mars.xlog.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * 蓝牙仪器交互插件
 */
class BiolandPlugin: FlutterPlugin, MethodCallHandler {
    
    /**
     * Set in onAttachedToEngine. The listeners below also send their events through it, so any
     * event that arrives before attach would read it uninitialized and throw.
     */
    private lateinit var channel: MethodChannel
    /**
     * Application context from the engine binding, passed on to BleManager for setup, init and the
     * Bluetooth state check.
     */
    private lateinit var context: Context
    
    // 缓存flutter发来仪器调用方法的回调
    private var pendingResult: Result? = null
    
    // 记录扫描已经发现了的仪器设备（地址: 名称）
    private val scannedDevices = mutableMapOf<String, String>()
    
    // 蓝牙搜索回调
    private var scanListener: BleSearchCallback = object : BleSearchCallback {
        
        override fun onSearchStarted() {
            
        }
    
        override fun onSearchStopped() {
        
        }
    
        override fun onSearchCanceled() {
        
        }
        
        // A bonded device skips the list: it is connected at once and never reported to Flutter.
        // Every other device is reported once per address until the next start or stop scan clears
        // the map.
        override fun onDeviceFound(result: SearchResult?) {
            
            if (result == null) return
            
            // 处于已配对状态，停止搜索准备连接
            if (result.device.bondState == BOND_BONDED) {
                
                // The connection is started with connectListener, so Flutter learns its outcome
                // through device_state. The search is then stopped, because the device has already
                // been chosen.
                BleManager.instance.connect(result.device.address, connectListener)
                BleManager.instance.stopSearch()
                return
            }
            
            // 已经扫描到设备，不进行重复添加
            if (scannedDevices.containsKey(result.device.address)) return
            
            // 添加 已扫描到 的 新设备(address, name)
            scannedDevices[result.device.address] = result.device.name ?: ""
            
            // 发送 新扫描到的设备 给flutter 
            val arguments = mapOf("address" to result.device.address, "name" to (result.device.name ?: ""))
            // Only new addresses reach this call. A device with no name is sent with an empty
            // string, e.g. a map of address to the device's address and name to "".
            channel.invokeMethod("update_device_list", arguments)
        }
    }
    
    // 蓝牙连接回调
    private var connectListener: BleConnectCallback = object : BleConnectCallback {
    
        override fun onStart() {
        
        }
    
        override fun onError(error: String) {
            
            // An error and onFinish both report 0. onProfile is the only event that reports 1, so
            // Flutter shows connected only once the GATT profile has arrived.
            channel.invokeMethod("device_state", 0)
        }
    
        override fun onProfile(status: Int, profile: BleGattProfile, address: String) {
            
            channel.invokeMethod("device_state", 1)
        }
    
        override fun onFinish() {
            
            channel.invokeMethod("device_state", 0)
        }
    }
    
    // 蓝牙通讯回调
    private var dataListener: BleDataCallback = object : BleDataCallback {
    
        override fun onStatusChanged(status: Int) {
            
            // The status is only logged and is never forwarded to Flutter.
            Log.i("BiolandPlugin", "onGetAgreementType : $status")
        }
    
        override fun onValueReceived(sn: String) {
            
            Log.i("BiolandPlugin", "onGetSnNumber : $sn")
            
            // Each serial number the instrument reports is passed on to Flutter as the argument of
            // saveSn.
            channel.invokeMethod("saveSn", sn)
        }
    
        override fun onHistoryReceived(result: HistoryData?) {
            
            Log.i("BiolandPlugin", "onGetData")

            // 仪器返回的测量数据，发给flutter
            if (result == null) return
            
            // A null list is still forwarded with list set to null, so Flutter hears of the sync
            // and its isHistory flag even without points.
            if (result.list == null) {
                
                val arguments = mapOf("isHistory" to result.isHistory, "list" to null)
                channel.invokeMethod("sync_data", arguments)
                return
            }
            
            val points = ArrayList<Map<String, Any>>()
            // A list that is present but empty returns here, so no sync_data call is made for it.
            if (result.list == null || result.list.isEmpty()) return
            result.list.forEach { 
                // Each reading becomes a map of time and value. Two readings, for example, give a
                // list of two such maps, sent together with isHistory.
                points.add(mapOf("time" to it.time, "value" to it.value))
            }
            val arguments = mapOf("isHistory" to result.isHistory, "list" to points)
            channel.invokeMethod("sync_data", arguments)
        }
    }

    /**
     * Creates the channel, makes this object its call handler and gives BleManager the application
     * context. All other methods depend on these steps.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "bioland")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
        
        BleManager.instance.let {
            
            it.setContext(context)
        }
    }

    /**
     * Dispatches on the method name. Most branches act on BleManager and reply at once. Device
     * lists, connection state and measurements arrive later as channel calls from the listeners,
     * not in these replies.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        
        // Each call overwrites the cached handle, so it only ever holds the reply handle of the
        // latest call.
        pendingResult = result
        when(call.method) {
            
            "getPlatformVersion" -> {
                // Replies with "Android " followed by the OS release name.
                result.success("Android ${Build.VERSION.RELEASE}")
            }
            
            "check_permission" -> {
                
                // The check and its reply happen only from JELLY_BEAN_MR2 (API 18) on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    
                    // 检查所需权限是否已授予
                    result.success(BleManager.instance.checkBluetoothState(context))
                }
            }
            
            "device_support" -> {
                
                // 当前手机是否支持低功耗蓝牙
                result.success(BleManager.instance.isBluetoothSupported())
            }
            
            "open_bluetooth" -> {
                
                // 开启用户手机的蓝牙，并获取开启结果回调
                bluetooth.requestEnable { success -> 
                    result.success(if (success) 0 else -1)
                }
            }
            
            "device_state" -> {
                
                // 获取仪器的连接状态
                result.success(if (BleManager.instance.getCurrentConnectStatus() == 2) 1 else 0)
            }
    
            "start_scan" -> {
    
                // 扫描仪器
                scannedDevices.clear()
                // Flutter is told the instrument is disconnected before a new scan starts. The map
                // was cleared just above, so every device found in this scan is reported again.
                channel.invokeMethod("device_state", 0)
                
                BleManager.instance.let { 
                    
                    // init runs on every scan. Any search still running is stopped before a new
                    // one starts with scanListener.
                    it.init(context)
                    it.stopSearch()
                    it.startSearch(scanListener)
                }
                // Replies before any device is found; results reach Flutter later through
                // update_device_list.
                result.success(null)
            }
            
            "stop_scan" -> {
                
                // 结束扫描仪器
                scannedDevices.clear()
                BleManager.instance.stopSearch()
                result.success(null)
            }
    
            "unbound" -> {
    
                // 解绑配对的仪器
                BleManager.instance.unbind()
                // Unbinding is reported to Flutter as state 0, the same value used for errors and
                // finished connections.
                channel.invokeMethod("device_state", 0)
                result.success(null)
            }
            
            "connect" -> {
    
                // 选择要链接的仪器，进行链接
                val params = (call.arguments as Map<*, *>)
                BleManager.instance.let {
                    it.stopSearch()
                    // The search is stopped before connecting. A missing address key becomes the
                    // text "null" through toString.
                    it.connect(params["address"].toString(), connectListener)
                }
                // The reply means only that the request was made; the connection state comes later
                // through device_state.
                result.success(null)
            }
            
            "disconnect" -> {
                
                // 断开当前连接的仪器
                BleManager.instance.disconnectCurrentDevice()
                result.success(null)
            }
            
            "to_measure" -> {
    
                // 发送仪器启动测量指令
                BleManager.instance.startMeasurement(call.arguments as Int, dataListener)
                // Results come back later through dataListener as saveSn and sync_data calls. The
                // argument must be an Int, or the cast throws.
                result.success(null)
            }
            
            "setUploadTimeStamp" -> {
                
                // The codec sends a value that fits in 32 bits as an Int, a larger one as a Long.
                val time = (call.arguments as Number).toLong()
                // Timestamps of zero or below are not saved, e.g. 0 is skipped.
                if (time > 0) {
                    
                    BleManager.instance.saveUploadTimestamp(time)
                }
                // 处理后同样回复 notImplemented
                result.notImplemented()
            }
            
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Only removes the call handler. Listeners already given to BleManager are not touched here.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
