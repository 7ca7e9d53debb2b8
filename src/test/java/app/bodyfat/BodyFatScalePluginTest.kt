/*
 * Tests the body fat scale plugin and the scale SDK's receivers inside Robolectric. Channel calls
 * go through a FlutterHost, and dart reads back the messages sent to Dart for each method. The
 * SDK's receivers get intents either directly or through local broadcasts, and the main looper is
 * idled after each one so that what they posted reaches the channel. Tests that need the SDK's own
 * initialisation first declare BLE support on the package manager.
 */
package app.bodyfat

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.AppTestRunner
import app.ble.receiver.BleEventReceiver
import app.route.plugin.FlutterHost
import app.route.plugin.RouteBridge
import ble.api.QNBleApi
import com.dravanex.qnble.scanner.ScanResult
import com.dravanex.scale.model.BleScaleData
import com.dravanex.scale.model.BleUser
import com.dravanex.scale.model.ScaleMeasuredBean
import com.qn.device.out.DataEventReceiver
import com.qn.device.out.QNBleDevice
import com.qn.device.out.QNUser
import device.sdk.core.api.BleApi
import device.sdk.core.constant.BleErrorCode
import device.sdk.core.listener.ResultCallback
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import scale.sdk.core.constant.UserGoal
import scale.sdk.core.constant.UserShape
import java.io.File
import java.util.Date
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(AppTestRunner::class)
class BodyFatScalePluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = FlutterHost()
    /**
     * The plugin instance registered on the host's engine; the receiver tests hand its listeners
     * to the SDK.
     */
    private val plugin = host.engine.plugins.get(BodyFatScalePlugin::class.java) as BodyFatScalePlugin
    private val mac = "AA:BB:CC:DD:EE:01"
    private val weightScale = listOf("0000181d-0000-1000-8000-00805f9b34fb")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Local broadcasts are delivered through the main looper, so idling after sending makes them
     * arrive before the next step.
     */
    private fun broadcast(intent: Intent) { LocalBroadcastManager.getInstance(app).sendBroadcast(intent); idle() }
    private fun dart(method: String) = host.sent("body_fat_scale", method).map { it.args }
    /**
     * A scale device built from a scan result with this address and the weight scale service list.
     */
    private fun scale(address: String = mac) = QNBleDevice().e(ScanResult(address, "QN-Scale", -60, weightScale, null))
    /**
     * Turns the SDK's callback into a return value: the one-slot queue takes the code, and poll
     * waits up to five seconds, giving null if no code came.
     */
    private fun init(api: BleApi, file: String) = ArrayBlockingQueue<Int>(1).also { q ->
        api.initSdk("YOUR_APP_ID", file, ResultCallback { code, _ -> q.add(code) })
    }.poll(5, TimeUnit.SECONDS)

    @Test
    fun channelAnswersDartWhileTheSdkLicenceRefuses() {
        // the app's engine made again on a phone with BLE, so its plugin's initSdk reaches the licence check
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        FlutterEngineCache.getInstance().put(RouteBridge.DEFAULT_ENGINE_ID, FlutterEngine(app))
        // This local host hides the field of the same name for the rest of the test.
        val host = FlutterHost()
        // The trailing space stops a longer code from matching: with code 1, a log of code 12 does
        // not start with this text.
        val refused = "ComboBodyFat plugin init result code:${BleErrorCode.ERROR_FIRST_DATA_FILE_URI.code} "
        val deadline = System.currentTimeMillis() + 5000
        // The log is polled every 20 ms for up to five seconds; the assertion after the loop fails
        // if the refusal never shows up.
        while (ShadowLog.getLogsForTag("flutter").none { it.msg.startsWith(refused) } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(ShadowLog.getLogsForTag("flutter").any { it.msg.startsWith(refused) })
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        assertEquals(true, host.call("body_fat_scale", "checkBluetoothIsOpen").value)
        // already on: no state broadcast follows
        assertEquals(true, host.call("body_fat_scale", "openBluetooth").value)
        assertEquals(0, host.call("body_fat_scale", "checkPermission").value)
        // no authorisation file: the SDK is not initialised, so scanning and connecting are refused
        assertEquals(false, host.call("body_fat_scale", "startScan").value)
        // The scale is stored under its address, the way the scan receiver stores it, so this
        // connect names a known scale and is still refused.
        app.getSharedPreferences("body_fat_scale", Context.MODE_PRIVATE).edit()
            .putString(mac, com.google.gson.Gson().toJson(scale())).commit()
        assertEquals(false, host.call("body_fat_scale", "connect", mapOf("address" to mac, "height" to 175)).value)
        // An address with nothing stored is refused as well.
        assertEquals(false, host.call("body_fat_scale", "connect", mapOf("address" to "00:00:00:00:00:09")).value)
        // with a scale linked, the SDK's refusal to unlink it answers the connect too
        (host.engine.plugins.get(BodyFatScalePlugin::class.java) as BodyFatScalePlugin).deviceStateListener.c(scale())
        assertEquals(false, host.call("body_fat_scale", "connect", mapOf("address" to mac)).value)
        assertEquals(false, host.call("body_fat_scale", "disconnect", mapOf("address" to mac)).value)
        assertEquals("notImplemented", host.call("body_fat_scale", "reset").error)
    }

    @Test
    fun initSdkRefusesWithoutTheVendorsAuthorisation() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val api = BleApi.getInstance(app)
        // a file that is not the vendor's encrypted data does not decrypt
        val plain = File(app.filesDir, "plain.qn").apply { writeText("""{"version":1,"appId":"YOUR_APP_ID","packageNames":"","checkMode":1}""") }
        assertEquals(BleErrorCode.ERROR_INIT_FILE.code, init(api, plain.path))
        var scan = -1
        // scan is read right after the call, so the refusal has to be reported synchronously;
        // otherwise -1 would remain.
        api.startBleDeviceDiscovery { code, _ -> scan = code }
        assertEquals(BleErrorCode.ERROR_NOT_INIT_SDK.code, scan)
    }

    @Test
    fun scanReceiverReportsEachScaleOnceAndFailuresWithTheirTips() {
        host.call("body_fat_scale", "startScan")
        val appear = { address: String, uuids: List<String> ->
            broadcast(Intent("action_device_appear").putExtra("extra_device_appear", ScanResult(address, "QN-Scale", -60, uuids, null)))
        }
        appear(mac, weightScale)
        broadcast(Intent("action_start_scan").putExtra("extra_scan_id", "other"))
        appear(mac, weightScale)
        broadcast(Intent("action_start_scan").putExtra("extra_scan_id", "qn-sdk-scan"))
        appear(mac, weightScale)
        appear(mac, weightScale)
        appear("AA:BB:CC:DD:EE:02", listOf("0000180d-0000-1000-8000-00805f9b34fb"))
        broadcast(Intent("action_scan_fail").putExtra("extra_scan_fail_type", 6))
        broadcast(Intent("action_scan_fail").putExtra("extra_scan_fail_type", 1))
        // Four appearances of the same scale give one entry, the device that advertises only
        // another service gives none, and the two failures give a single tip, with code 1.
        assertEquals(listOf(mapOf("name" to "QN-Scale", "address" to mac), mapOf("msg" to "蓝牙处于关闭状态\t请打开", "code" to 1)), dart("device_found"))
        // The reported scale is also stored in the plugin's preferences under its address.
        assertEquals(mac, com.google.gson.Gson().fromJson(app.getSharedPreferences("body_fat_scale", 0).getString(mac, null), QNBleDevice::class.java).h())
    }

    @Test
    fun dataReceiverTurnsMeasurementsOfTheLinkedScaleIntoDartEvents() {
        val user = QNUser().assign("1", 175, "male", Date(631152000000), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, null)
        // The receiver is called directly instead of being registered, so each send reaches it at
        // once; idle then runs whatever it left on the main looper.
        val receiver = DataEventReceiver(scale(), user, plugin.scaleListener)
        val time = Date(1700000000000)
        val bean = { w: Double, r: Double -> ScaleMeasuredBean(BleScaleData(w, r, time), 0, null) }
        val send = { intent: Intent, address: String -> receiver.onReceive(app, intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", address)); idle() }
        send(Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA").putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", bean(70.0, 400.0)), mac)
        send(Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA").putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", bean(80.0, 400.0)), "AA:BB:CC:DD:EE:02")
        // single() also proves that the measurement sent from the other address produced nothing.
        val result = dart("measure_result").single() as Map<*, *>
        assertEquals(setOf("weight", "bmi", "bodyFatRate", "muscleMass", "measureTime", "address"), result.keys)
        assertEquals(listOf(70.0, time.time, mac), listOf(result["weight"], result["measureTime"], result["address"]))

        for (state in listOf(9, 20, 35, 3)) send(Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE").putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", state), mac)
        // Four connection states go in and three statuses come out, so one of the states sends
        // nothing to Dart.
        assertEquals(listOf(9, 10, 12), dart("device_status").map { (it as Map<*, *>)["status"] })

        val stored = Intent("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA")
        // The empty store broadcast sends no history_data; only the second one does, as one
        // message holding both records.
        send(Intent(stored).putParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS", arrayListOf()), mac)
        // A stored record that carries its own user data still reduces to weight, time and address
        // below.
        val visitor = ScaleMeasuredBean(BleScaleData(60.0, 0.0, time), 1, BleUser().apply { userIndex = 255; gender = 0; height = 160; birthday = Date(0) })
        send(Intent(stored).putParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS", arrayListOf(bean(70.0, 400.0), visitor)), mac)
        // no connect has run, so the plugin computes stored records without a user: weight only
        assertEquals(listOf(listOf(mapOf("weight" to 70.0, "measureTime" to time.time, "address" to mac), mapOf("weight" to 60.0, "measureTime" to time.time, "address" to mac))), dart("history_data"))
    }

    @Test
    fun aSecondDataListenerReplacesTheFirst() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val api = BleApi.getInstance(app)
        // the scale and user that a connect behind the licence check leaves in the SDK
        val user = QNUser().assign("1", 175, "male", Date(631152000000), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, null)
        mapOf("connectedDevice" to scale(), "currentUser" to user).forEach { (name, value) ->
            BleApi::class.java.getDeclaredField(name).apply { isAccessible = true }.set(api, value)
        }
        // The same listener is registered twice; if the second registration were added alongside
        // the first, the single broadcast below would reach it twice.
        repeat(2) { QNBleApi.getInstance(app).setDataListener(plugin.scaleListener) }
        broadcast(Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA").putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mac)
            .putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", ScaleMeasuredBean(BleScaleData(70.0, 400.0, Date()), 0, null)))
        assertEquals(1, dart("measure_result").size)
    }

    @Test
    fun connectionReceiverTellsDartTheLinkStateOfAddedScalesOnly() {
        // The plugin's device state listener is attached to a receiver created here, outside the
        // SDK.
        val receiver = BleEventReceiver().apply { setCallback(plugin.deviceStateListener) }
        val state = { s: Int, address: String ->
            receiver.onReceive(app, Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE").putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", s).putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", address)); idle()
        }
        state(1, mac)
        receiver.addDevice(scale())
        state(1, "AA:BB:CC:DD:EE:02")
        state(1, mac)
        state(-1, mac)
        receiver.onReceive(app, Intent("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME").putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mac))
        idle()
        com.dravanex.qnble.utils.QNLogUtils.log("Disconnected ")
        idle()
        // Six events go in before this point, and only three statuses come out, in the order 1, 0,
        // 0.
        assertEquals(listOf(1, 0, 0), dart("device_status").map { (it as Map<*, *>)["status"] })
    }
}
