/*
 * Flutter plugin on the huayi channel. It scans for Bluetooth glucose devices with the system
 * discovery API and passes connect and disconnect on to GlucoseDevice. One receiver, registered on
 * attach, takes both discovery and bond broadcasts. Found devices named with GLUPAD go to Flutter
 * as update_device_list, and bond changes for connectingAddress settle a connect call. That call's
 * result is parked in pendingResult and answered by whichever comes first: a bonded broadcast, or
 * a GlucoseDevice state other than 1. onAttachedToEngine must run first, because it sets the
 * shared context that the adapter getter and permission checks read.
 */
package com.quanovo.huayi

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.util.Log
import androidx.annotation.NonNull
import androidx.core.content.ContextCompat
import app.bluetooth.device.GlucoseDevice
import com.quanovo.base_util.bluetooth
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * 扫描使用系统方法，连接使用自定义方法
 */
@SuppressLint("MissingPermission", "DiscouragedPrivateApi")
class HuayiPlugin : FlutterPlugin, MethodCallHandler {

    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * lateinit, so reading it before onAttachedToEngine throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        //app上下文
        @SuppressLint("StaticFieldLeak")
        @JvmStatic
        lateinit var context: Context
    }

    //蓝牙适配器(缓存)
    private var bluetoothAdapter: BluetoothAdapter? = null
        get() {
            // Caches the first non-null adapter. If the service is not a BluetoothManager, the
            // field stays null and the lookup repeats on the next read.
            return field ?: run {
                context.getSystemService(Context.BLUETOOTH_SERVICE).let {
                    field = (it as? BluetoothManager)?.adapter

                }
                return field
            }
        }

    //连接成功等待的result
    var pendingResult : Result? = null
    //连接的蓝牙Mac地址
    var connectingAddress : String? = null
    //扫描到的设备列表
    private val discoveredDevices = mutableMapOf<String, String>()

    //广播接收器
    private val discoveryReceiver = object : BroadcastReceiver() {
        // Bond changes are handled first and return. Every other registered action falls to the
        // scan path, which drops intents without a matching named device.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)

                val manager = context!!.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                // These GATT connection states are only logged; nothing below uses them.
                var gattServerState = manager.getConnectionState(device, BluetoothProfile.GATT_SERVER)
                Log.e("HuayiPlugin", "gattServerState = $gattServerState ")
                var gattState = manager.getConnectionState(device, BluetoothProfile.GATT)
                Log.e("HuayiPlugin", "gattState = $gattState ")
                Log.e("HuayiPlugin", "bondState = $bondState ")

                //配对状态
                if (device != null && device.address == connectingAddress) {
                    if (BluetoothDevice.BOND_BONDED == bondState) {
                        if (this@HuayiPlugin.pendingResult != null) {
                            this@HuayiPlugin.pendingResult?.success(true)
                            this@HuayiPlugin.pendingResult = null
                        }
                        //连接成功
                        GlucoseDevice.instance.handleBonded()
                    } else if (BluetoothDevice.BOND_NONE == bondState) {
                        //未连接：通知设备连接失败
                        GlucoseDevice.instance.checkBondTimeout()
                    }
                }
                return;
            }

            //扫描的结果
            val device = intent?.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            // The match ignores case, so a name containing glupad also passes; devices with no
            // name are dropped.
            if (device == null || device.name.isNullOrEmpty() || !device.name.contains("GLUPAD", true)) {
                return
            }
            Log.e("HuayiPlugin", "${device.name} = ${device.address}")
            // Dedupes by address within one scan. start_scan clears the map, so the next scan
            // reports the same device again.
            if (discoveredDevices.isNotEmpty() && discoveredDevices.keys.contains(device.address)) {
                return
            }
            discoveredDevices[device.address] = device.name
            //把扫描的结果回传给前端
            channel.invokeMethod("update_device_list", mapOf("address" to device.address, "name" to device.name))
        }
    }

    //插件初始化
    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
        // This channel name must match the one used on the Dart side.
        channel = MethodChannel(flutterPluginBinding.getBinaryMessenger(), "huayi")
        channel.setMethodCallHandler(this)

        GlucoseDevice.instance.channel = channel

        //蓝牙状态监听广播注册
        context = flutterPluginBinding.applicationContext
        // Discovery results and bond changes both arrive through this one receiver on the
        // application context.
        context.registerReceiver(
                discoveryReceiver,
                IntentFilter().apply {
                    addAction(BluetoothDevice.ACTION_FOUND)
                    addAction(BluetoothDevice.ACTION_CLASS_CHANGED)
                    addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                    addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                    priority = Int.MAX_VALUE
                }
        )

        //初始化设备连接状态监听
        GlucoseDevice.instance.addObserver { _, arg ->
            if (arg != null && arg is Int) {
                // Every Int state is forwarded to Flutter. For a waiting connect, 1 leaves it
                // pending, 2 answers true, and any other value answers false, e.g. 0 gives false.
                channel.invokeMethod("device_state", arg)
                if (pendingResult != null) {
                    if (arg != 1) {
                        pendingResult?.success(arg == 2)
                        pendingResult = null
                    }
                }
            }
        }

    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        when (call.method) {
            //检测权限
            "check_permission" -> {
                // Result codes: -1 means no adapter or Bluetooth off, -2 means location permission
                // missing, 0 means ready.
                val adapter = bluetoothAdapter
                if (adapter == null || !adapter.isEnabled) {
                    result.success(-1)
                    return
                }
                //权限未授予时返回true
                val permissionChecker = { permission: String ->
                    ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
                }
                // Both permissions must be denied for -2; granting either one leads to 0.
                if (permissionChecker("android.permission.ACCESS_COARSE_LOCATION")
                        && permissionChecker("android.permission.ACCESS_FINE_LOCATION")) {
                    result.success(-2)
                    return
                }
                result.success(0)
            }

            //打开蓝牙
            "open_bluetooth" -> {
               // Answered later by the bluetooth helper: 0 once on, -1 if refused, turned off, or
               // not on within 5 seconds.
               bluetooth.requestEnable { result.success(if (it) 0 else -1) }
            }
            //停止扫描
            "stop_scan" -> {
                bluetoothAdapter?.cancelDiscovery()
                result.success(null)
            }
            //开始扫描
            "start_scan" -> {
                // Clearing first lets devices seen in an earlier scan be reported again.
                discoveredDevices.clear()
                bluetoothAdapter?.apply {
                    // A running discovery is cancelled so startDiscovery begins a fresh one.
                    if (isDiscovering) {
                        cancelDiscovery()
                    }
                    startDiscovery()
                }
                result.success(null)
            }
            //连接设备
            "connect" -> {
                // Expects a map with an address key; a non-map argument throws ClassCastException
                // here.
                val map = call.arguments as Map<*, *>
                bluetoothAdapter?.cancelDiscovery()
                connectingAddress = "${map["address"]}"
                GlucoseDevice.instance.connectTo(connectingAddress!!)
                // Not answered here; it stays pending until the bond receiver or the state
                // observer answers it.
                pendingResult = result
            }
            //断开连接
            "disconnect" -> {
                bluetoothAdapter?.cancelDiscovery()
                GlucoseDevice.instance.disconnect()
                result.success(null)
            }

           //检查设备是否支持蓝牙
            "device_support" -> {
                // A device without Bluetooth yields no adapter, so the answer is false.
                if (bluetoothAdapter == null) {
                    result.success(false)
                    return
                } else {
                    result.success(true)
                }
            }
            // 解除绑定操作
            "unbound" -> {
                try{
                    val map = call.arguments as Map<*, *>
                    val address = "${map["address"]}"
                    // A malformed address makes getRemoteDevice throw, and a missing adapter fails
                    // the !! check; both end in the catch below.
                    val remoteDevice: BluetoothDevice = bluetoothAdapter!!.getRemoteDevice(address)
                    // removeBond is not public on BluetoothDevice and is reached by reflection.
                    // A failure is logged and answered false.
                    val removeBond: Boolean = BluetoothDevice::class.java.getMethod("removeBond").invoke(remoteDevice) as Boolean
                    result.success(removeBond)
                } catch (e:Exception){
                    e.printStackTrace()
                    result.success(false)
                }
            }

            else -> {
                // Any other method answers notImplemented, which the Dart caller sees as a missing
                // plugin implementation.
                if (call.method == "getPlatformVersion") {
                    result.success("Android ${android.os.Build.VERSION.RELEASE}")
                } else {
                    result.notImplemented()
                }
            }
        }
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
