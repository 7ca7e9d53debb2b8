/*
 * Bridges a Flutter method channel named "lepu" to the LepuBluetoothManager singleton for BLE
 * heart-rate devices. Calls from Dart arrive in onMethodCall, which dispatches on the method name
 * string to scan, connect, measure and state-query actions, mostly replying at once with null or a
 * value. Events go the other way through channel.invokeMethod: scan hits, connection state,
 * heart-rate data, distance and assess state, each under its own callback name. The channel and
 * context are set in onAttachedToEngine, which has to run before any call or callback uses them.
 * Connection, heart-rate and location listeners are registered with ListenerManager by
 * start_front_service and removed by stop_front_service, while the assess callback is set once at
 * attach.
 */
package lepu.plugin

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.NonNull
import app.ble.device.LepuBluetoothManager
import app.callback.ConnectItemListener
import app.callback.HeartRateDataListener
import app.callback.LocationResultListener
import app.listener.ListenerManager
import lepu.util.AppLog
import com.amap.api.location.AMapLocation
import com.quanovo.base_util.bluetooth
import com.quanovo.service.LepuFrontService
import com.google.gson.Gson
import com.welsanex.lepuble.ble.obj.ConnectItem
import com.welsanex.lepuble.ble.obj.HeartRateResult
import com.welsanex.lepuble.ble.obj.RTHeartRateInfo
import com.welsanex.lepuble.objs.Bluetooth
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class LepuPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  private lateinit var context: Context
  /**
   * Addresses already reported to Flutter during the current scan, each mapped to its advertised
   * name or an empty string; both start_scan and stop_scan clear it, so a new scan reports every
   * device again.
   */
  val deviceNames: MutableMap<String, String> = LinkedHashMap()

  private fun log(msg: String?) {
    AppLog.logInfo("LepuPlugin", msg)
  }

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "lepu")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
    LepuBluetoothManager.getInstance().setContext(context)
    // The assess callback is installed once per attach, outside add/removeListeners, so assess
    // state changes reach Flutter whether or not the foreground service is running.
    LepuBluetoothManager.getInstance().setAssessStateCallback(assessListener)
    log("onAttachedToEngine")
  }

  /**
   * These strings must match the names used on the Dart side; update_device_list is only sent from
   * native to Flutter, never handled here.
   */
  object MethodNames {
    val deviceSupport = "device_support"
    val checkPermission = "check_permission"
    val openBluetooth = "open_bluetooth"
    val startScan = "start_scan"
    val stopScan = "stop_scan"
    val connect = "connect"
    val disconnect = "disconnect"
    val unbound = "unbound"
    val updateDeviceList = "update_device_list"
    val startMeasure = "start_measure"
    val finish = "finish"
    val getConnectState = "get_connect_state"
    val getAssessState = "get_assess_state"
    val getQuestionState = "get_question_state"
    val checkBluetoothOpen = "check_bluetooth_open"
    val startFrontService = "start_front_service"
    val stopFrontService = "stop_front_service"
    val getJingXiRate = "getJingXiRate"
    val getRealTimeHr = "getRealTimeHr"
  }

  /**
   * Each handled branch replies once and returns; getJingXiRate and getRealTimeHr fall through to
   * the getPlatformVersion check, which cannot match them, and a name matched by neither gets no
   * reply.
   */
  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    log("onMethodCall method:${call.method}")
    when(call.method) {
      MethodNames.deviceSupport -> {
        result.success(LepuBluetoothManager.getInstance().hasBluetoothLe())
        return
      }
      MethodNames.openBluetooth -> {
        // 打开蓝牙
        bluetooth.requestEnable { result.success(if(it) 1 else 0) }
        return
      }
      MethodNames.startScan -> {
        // 开始搜索
        deviceNames.clear()
        // Replies null straight away; found devices arrive later through scanCallback as
        // update_device_list calls, and clearing first means addresses seen in an earlier scan are
        // sent again.
        LepuBluetoothManager.getInstance().startPermissionScan(scanCallback)
        result.success(null)
        return
      }
      MethodNames.stopScan -> {
        // 停止搜索
        deviceNames.clear()
        LepuBluetoothManager.getInstance().stopScan()
        result.success(null)
        return
      }
      MethodNames.connect -> {
        // 连接设备
        val address = call.arguments as String
        LepuBluetoothManager.getInstance().connectDevice(address)
        // Success only means the request was issued; the outcome comes back as
        // callbackConnectStateChanged, and only while the listeners are registered.
        result.success(null)
        return
      }
      MethodNames.disconnect -> {
        // 断开
        LepuBluetoothManager.getInstance().stopMeasure()
        result.success(null)
        return
      }
      MethodNames.unbound -> {
        LepuBluetoothManager.getInstance().release() // 解绑
        result.success(null)
        return
      }
      MethodNames.checkPermission -> {
        // 检查定位权限
        val permissions = arrayOf(
          Manifest.permission.ACCESS_COARSE_LOCATION,
          Manifest.permission.ACCESS_FINE_LOCATION)
        LepuBluetoothManager.getInstance().checkPermissions(permissions) { result.success(it) }
        return
      }
      MethodNames.startMeasure -> {
        // 开始测量
        LepuBluetoothManager.getInstance().startRecording()
        result.success(null)
        return
      }
      MethodNames.finish -> {
        // 结束测量
        val data = LepuBluetoothManager.getInstance().getHeartRateResult()
        if(data != null)
          result.success(Gson().toJson(data))
        else
          result.success(null)
        return
      }
      MethodNames.getAssessState -> {
        // 是否做评测
        result.success(LepuBluetoothManager.getInstance().hasMapMeasureResult())
        return
      }
      MethodNames.getQuestionState -> {
        // 是否展示问题
        result.success(LepuBluetoothManager.getInstance().hasFitnessTestQuestion())
        return
      }
      MethodNames.getConnectState -> {
        // 已连接上设备了
        result.success(LepuBluetoothManager.getInstance().isConnected)
        return
      }
      MethodNames.checkBluetoothOpen ->{
        result.success(LepuBluetoothManager.getInstance().isBluetoothEnabled)
        return
      }
      MethodNames.stopFrontService -> {     // 停止前台服务
        // Listeners are removed before the service is stopped, so no further events are forwarded
        // to the channel.
        removeListeners()
        context.stopService(Intent(context, LepuFrontService::class.java))
        result.success(null)
        return
      }
      MethodNames.startFrontService -> {      // 开启前台服务
        // Listeners are registered before the service is started, so events from the heart-rate
        // and map tasks enabled by the extras below already find them.
        addListeners()
        context.startService(Intent(context, LepuFrontService::class.java).apply {
          putExtra("task_hr", true)
          putExtra("task_map", true)
        })
        result.success(null)
        return
      }
      MethodNames.getJingXiRate -> {
        result.success(LepuBluetoothManager.getInstance().getHeartRateThreshold()) // 获取目标心率
      }
      MethodNames.getRealTimeHr ->{
        result.success(LepuBluetoothManager.getInstance().heartRate)   //获取实时的心率
      }
    }

    if (call.method == "getPlatformVersion") {
      result.success("Android ${android.os.Build.VERSION.RELEASE}")
    }
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the call handler is cleared; the assess callback set at attach stays on the manager,
    // and the ListenerManager registrations stay until stop_front_service runs.
    channel.setMethodCallHandler(null)
  }

  /**
   * 搜索
   */
  @Suppress("DEPRECATION")
  private val scanCallback = object : ScanCallback() {
    override fun onBatchScanResults(results: MutableList<ScanResult>) {
    }

    override fun onScanFailed(errorCode: Int) {
      log( "scan error: $errorCode")
      // Codes other than these three are only logged by number.
      if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED)
        log( "already start")
      if (errorCode == ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED)
        log( "scan settings not supported")
      if (errorCode == ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY)
        log( "too frequently")
    }

    override fun onScanResult(callbackType: Int, result: ScanResult) {
      super.onScanResult(callbackType, result)
      val name = result.device.name
      val address = result.device.address
      // A model value of 0 marks an unsupported device, which is dropped; every other value goes
      // on.
      when(Bluetooth.getDeviceModel(name)) {
        // 不支持的设备
        0 -> return
      }

      // A bonded device is never listed for Flutter: scanning stops and it is connected straight
      // away, so the first bonded supported device seen ends the scan.
      if (result.device.bondState == BluetoothDevice.BOND_BONDED) {
        //绑定了直接就去连接设备了
        LepuBluetoothManager.getInstance().stopScan()
        LepuBluetoothManager.getInstance().connectDevice(address)
        return
      }
      // Repeat advertisements of the same device are dropped, so Flutter gets one
      // update_device_list call per device per scan. The key is the device's address, and the
      // same string is sent as "address".
      if(deviceNames.containsKey(address))  // 防止重复传值
        return
      deviceNames[address] = result.device.name ?: ""
      channel.invokeMethod(MethodNames.updateDeviceList, mapOf(
        "address" to address,
        "name" to (result.device.name ?: "")
      ))
    }
  }

  /**
   * 坐标监听
   */
  private val locationListener = object : LocationResultListener {
    override fun onCompleted(distance: Double, mapHeartRateResult: HeartRateResult?) {

    }

    override fun onLocationChanged(distance: Double, location: AMapLocation?) {
      log("LocationListener onUpdate distance:$distance")
      // Only the distance crosses to Flutter; the location object is not sent, and the completion
      // and error callbacks forward nothing.
      channel.invokeMethod("callbackDistanceChanged",distance)
    }

    override fun onLocationError(errorCode: Int) {

    }
  }

  /**
   * 连接状态监听
   */
  private val connectionListener = ConnectItemListener {
    // Only the connectState field of each ConnectItem is forwarded.
    connectStateChanged(it)
  }

  /**
   * ER1 心率数据回调
   */
  private val heartRateCallback = object : HeartRateDataListener {
    override fun onMessage(data: String) {
      log( "Er1Callback callbackGetInfo")
      channel.invokeMethod("callbackGetInfo",data)
    }

    override fun onRealTimeHeartRate(data: RTHeartRateInfo) {
      log( "Er1Callback callbackRtData")
      // The fields are copied into a map because the channel's standard codec carries maps and
      // primitive values, not RTHeartRateInfo objects.
      channel.invokeMethod("callbackRtData",mapOf(
        "recordTime" to data.recordTime,
        "hr" to data.hr,
        "avgHR" to data.avgHR,
        "maxHR" to data.maxHR,
        "durationString" to data.durationString,
        "duration" to data.duration
      ))
    }
  }

  /**
   * 是否能够评测监听
   */
  private val assessListener = LepuBluetoothManager.BooleanCallback {
    // Forwards the boolean unchanged as callbackAssessStateChanged.
    assessStateChanged(it)
  }

  /**
   * 添加所有监听回调
   */
  private fun addListeners() {
    // The keys and listener instances here must match those in removeListeners; the listeners are
    // fields created once per plugin, so both methods pass the same objects.
    log( "addListeners")
    ListenerManager.getInstance().addCallback("task_hr_cb", connectionListener)
    ListenerManager.getInstance().addCallback("task_hr_er", heartRateCallback)
    ListenerManager.getInstance().addCallback("task_map", locationListener)
  }

  /**
   * 连接状态改变
   */
  private fun connectStateChanged(item: ConnectItem) {
    log( "ConnectCallback onConnectStateChanged")
    channel.invokeMethod("callbackConnectStateChanged",item.connectState)
  }

  /**
   * 判断评测状态
   */
  private fun assessStateChanged(assessed: Boolean) {
    log( "AssessStateChangeListener onAssess")
    channel.invokeMethod("callbackAssessStateChanged",assessed)
  }

  /**
   * 移除所有监听回调
   */
  private fun removeListeners() {
    log( "removeListeners")
    // Removal goes by the same keys and the same field instances that addListeners registered.
    ListenerManager.getInstance().removeCallback("task_hr_cb", connectionListener)
    ListenerManager.getInstance().removeCallback("task_hr_er", heartRateCallback)
    ListenerManager.getInstance().removeCallback("task_map", locationListener)
  }

}
