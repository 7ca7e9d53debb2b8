/*
 * Drives the InBody scale plugin through FlutterHost as Dart would, on Robolectric's Bluetooth
 * adapter and looper: calls go in on the "inbody" channel, and callbacks to Dart are read back
 * from the host's record. Scales are faked by ACTION_FOUND broadcasts and the shadow GATT, so
 * every step idles the main looper before asserting. The long test walks one session from scan to
 * removal, then checks that scanning still works after a band message is relayed; the others cover
 * narrowing by signal strength, queued openBluetooth answers and view creation.
 */
package inbody.plugin

import android.Manifest
import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattService
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import app.AppTestRunner
import app.ble.BleScanManager
import app.route.host.RouteActivityIntentBuilder
import app.route.plugin.FlutterHost
import com.calretix.inbodyanp.IB_ANP_Notification
import com.calretix.inbodyanp.IB_ANP_NotificationMonitorService
import com.calretix.inbodysdk.IB_BTDeviceInfo
import com.quanovo.ysjk.CRouteFlutterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID
import org.json.JSONObject

@RunWith(AppTestRunner::class)
class InBodyPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = FlutterHost()
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    /**
     * JUnit makes a new instance for each test, so every test starts with scan and connect
     * permission granted, the adapter on and the scale page's activity created on route "inbody".
     */
    init {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        val page = RouteActivityIntentBuilder(CRouteFlutterActivity::class.java).setRouteName("inbody").build(app)
        Robolectric.buildActivity(CRouteFlutterActivity::class.java, page).setup()
    }

    private fun call(method: String, args: Any? = null) = call("inbody", method, args)
    /**
     * Idling after every call runs the work the plugin posted to the main looper, so answers and
     * callbacks are in place when the caller asserts.
     */
    private fun call(channel: String, method: String, args: Any?) = host.call(channel, method, args).also { shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Lists every message sent under that method since the test began, oldest first; each payload
     * must be a map or the cast throws.
     */
    private fun sent(method: String) = host.sent("inbody", method).map { it.args as Map<*, *> }

    @Test
    fun scaleIsFoundPickedConnectedAndLetGo() {
        assertEquals(true, call("checkBluetoothIsOpen").value)
        assertEquals(true, call("openBluetooth").value)
        assertEquals(true, call("connectDisconnectDevice", mapOf("action" to "startScan")).value)
        assertEquals(listOf(0), sent("initSDK_cb").map { it["bleStatus"] })
        // notification access is off: its settings open and the relay's monitor service starts
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).nextStartedActivity.action)
        // Other services may have been started first, so started intents are drained until the
        // monitor's; if none matches, first throws and the test fails.
        val monitor = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == IB_ANP_NotificationMonitorService::class.java.name }
        Robolectric.buildService(IB_ANP_NotificationMonitorService::class.java, monitor).create()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, IB_ANP_Notification::class.java)))

        // two scales answer the classic discovery, each reaches Dart; Dart picks the second
        assertTrue(adapter.isDiscovering)
        found("00:11:22:33:44:66")
        val scale = found("00:11:22:33:44:55")
        // Both callbacks carry 4, the status seen while discovery runs, and they arrive in the
        // order the scales were heard.
        assertEquals(listOf("00:11:22:33:44:66" to 4, "00:11:22:33:44:55" to 4), sent("selectedDevice_cb").map { it["deviceAddress"] to it["bleStatus"] })
        // no device, or one not heard, is answered false
        assertEquals(listOf(false, false), listOf(emptyMap(), mapOf("device" to "00:11:22:33:44:77")).map { call("selectedDevice", it).value })
        assertEquals(true, call("selectedDevice", mapOf("device" to "00:11:22:33:44:55")).value)
        assertFalse(adapter.isDiscovering)

        // single fails unless picking the scale opened exactly one GATT connection to it.
        val gatt = shadowOf(scale).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY))
        shadowOf(gatt).notifyConnection(scale.address)
        repeat(2) { shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(listOf(2), sent("setInBodyH20_cb").map { it["bleStatus"] })
        // 2 is BluetoothProfile.STATE_CONNECTED, reported both by the callback and by getState.
        assertEquals(2, call("getState").value)
        // connected: a second startScan, or no action, is skipped and answered false; disConnect lets the scale go
        assertEquals(listOf(false, false), listOf(mapOf("action" to "startScan"), emptyMap()).map { call("connectDisconnectDevice", it).value })
        assertEquals(true, call("connectDisconnectDevice", mapOf("action" to "disConnect")).value)
        repeat(2) { shadowOf(Looper.getMainLooper()).idle() }
        // The record covers the whole test: first 4, the discovery status, then 1, 2 and 0,
        // BluetoothProfile's connecting, connected and disconnected; the two refused calls added
        // nothing.
        assertEquals(listOf(4, 1, 2, 0), sent("connectDisconnect_cb").map { it["bleStatus"] })
        assertEquals(true, call("removeDevice").value)
        assertEquals(listOf(0), sent("removeDevice_cb").map { it["bleStatus"] })

        // a message relayed to a band (none in range) leaves the scale page scanning for scales
        Robolectric.buildService(IB_ANP_Notification::class.java).create().get().onNotificationPosted(StatusBarNotification("com.whatsapp",
            "", 1, null, 0, Process.myPid(), 0, Notification().apply { extras.putString(Notification.EXTRA_TITLE, "Bob") }, Process.myUserHandle(), 0))
        // Advancing the clock 30 seconds runs any delayed work from the relay before the page is
        // asked to scan again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(true, call("connectDisconnectDevice", mapOf("action" to "startScan")).value)
        assertTrue(adapter.isDiscovering)
    }

    /**
     * Gives the device the name "InBodyH20" and idles the looper, so the discovery receiver has
     * run before the device is returned.
     */
    private fun found(address: String, rssi: Short = -60) = adapter.getRemoteDevice(address).also {
        shadowOf(it).setName("InBodyH20")
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, it).putExtra(BluetoothDevice.EXTRA_RSSI, rssi))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aCrowdedDiscoveryNarrowsToTheNearScale() {
        val heard = mutableListOf<List<String>>()
        val results = mutableListOf<JSONObject>()
        BleScanManager.getInstance().apply {
            setListener(object : BleScanManager.ScanListener {
                override fun onDevicesUpdated(devices: List<IB_BTDeviceInfo>) { heard += devices.map { it.device.address } }
                override fun onResult(result: JSONObject) { results += result }
                override fun onCancel(result: JSONObject) {}
            })
        }.startScan("InBodyH20", app, adapter)
        // two rounds hear a near and a far scale; the second, narrowed round keeps only the near one
        repeat(2) {
            found("00:11:22:33:44:55", -50)
            found("00:11:22:33:44:66", -99)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        }
        // Only the last update must be narrowed: the far scale at -99 is dropped, while the near
        // one at -50 stays.
        assertEquals(listOf("00:11:22:33:44:55"), heard.last())
        assertEquals(listOf("00:11:22:33:44:55"), results.map { it.getString("EXTRA_DEVICE") })
    }

    @Test
    fun openBluetoothAnswersEveryRequestWaitingForTheRadio() {
        // With the radio off, openBluetooth cannot answer at once, so its result is read only
        // after the state broadcast.
        shadowOf(adapter).setEnabled(false)
        val first = call("openBluetooth")
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_ON)
        val second = call("openBluetooth")
        // One STATE_ON broadcast, handled once the looper idles, must answer both pending requests
        // with true.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true, true), listOf(first.value, second.value))
    }

    @Test
    fun dartCreatesTheInBodyView() {
        // Creating a platform view of type "inbody" is answered with the id Dart gave it.
        assertEquals(1, call("flutter/platform_views", "create", mapOf("id" to 1, "viewType" to "inbody", "params" to emptyMap<String, Any>())).value)
    }
}
