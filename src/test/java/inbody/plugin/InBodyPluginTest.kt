package inbody.plugin

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattService
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import app.AppTestRunner
import app.route.host.RouteActivityIntentBuilder
import app.route.plugin.FlutterHost
import com.calretix.inbodyanp.IB_ANP_Notification
import com.calretix.inbodyanp.IB_ANP_NotificationMonitorService
import com.quanovo.ysjk.CRouteFlutterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(AppTestRunner::class)
class InBodyPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = FlutterHost()
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    init {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        val page = RouteActivityIntentBuilder(CRouteFlutterActivity::class.java).setRouteName("inbody").build(app)
        Robolectric.buildActivity(CRouteFlutterActivity::class.java, page).setup()
    }

    private fun call(method: String, args: Any? = null) = host.call("inbody", method, args).also { shadowOf(Looper.getMainLooper()).idle() }
    private fun sent(method: String) = host.sent("inbody", method).map { it.args as Map<*, *> }

    @Test
    fun scaleIsFoundPickedConnectedAndLetGo() {
        assertEquals(true, call("checkBluetoothIsOpen").value)
        assertEquals(true, call("connectDisconnectDevice", mapOf("action" to "startScan")).value)
        assertEquals(listOf(0), sent("initSDK_cb").map { it["bleStatus"] })
        // notification access is off: its settings open and the relay's monitor service starts
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).nextStartedActivity.action)
        val monitor = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == IB_ANP_NotificationMonitorService::class.java.name }
        Robolectric.buildService(IB_ANP_NotificationMonitorService::class.java, monitor).create()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, IB_ANP_Notification::class.java)))

        // the scale answers the classic discovery; Dart picks it from the list
        assertTrue(adapter.isDiscovering)
        val scale = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("InBodyH20") }
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, scale)
            .putExtra(BluetoothDevice.EXTRA_RSSI, (-60).toShort()))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("00:11:22:33:44:55" to 4), sent("selectedDevice_cb").map { it["deviceAddress"] to it["bleStatus"] })
        assertEquals(true, call("selectedDevice", mapOf("device" to "00:11:22:33:44:55")).value)
        assertFalse(adapter.isDiscovering)

        val gatt = shadowOf(scale).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY))
        shadowOf(gatt).notifyConnection(scale.address)
        repeat(2) { shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(listOf(2), sent("setInBodyH20_cb").map { it["bleStatus"] })
        assertEquals(2, call("getState").value)
        // connected: a second startScan is skipped unanswered, disConnect lets the scale go
        assertFalse(call("connectDisconnectDevice", mapOf("action" to "startScan")).answered)
        assertEquals(true, call("connectDisconnectDevice", mapOf("action" to "disConnect")).value)
        repeat(2) { shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(listOf(4, 1, 2, 0), sent("connectDisconnect_cb").map { it["bleStatus"] })
        assertEquals(true, call("removeDevice").value)
        assertEquals(listOf(0), sent("removeDevice_cb").map { it["bleStatus"] })
    }
}
