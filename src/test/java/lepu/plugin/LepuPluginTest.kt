/*
 * Drives the Lepu strap plugin through FlutterHost on Robolectric's Bluetooth and location fakes.
 * Straps are queued as LE scan results before start_scan, Er1Strap.accept brings one online, and
 * messages to Dart are read back from the host's record. Two tests cover scan results becoming
 * either the device list or a direct connection; the third follows the foreground service through
 * heart-rate and distance callbacks to its stop.
 */
package lepu.plugin

import android.Manifest
import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import app.AppTestRunner
import app.ble.device.Er1Strap
import app.map.gpsFix
import app.route.plugin.FlutterHost
import app.storage.PrefsStore
import com.amap.api.location.AMapLocationClient
import com.quanovo.service.LepuFrontService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.math.roundToInt

@RunWith(AppTestRunner::class)
class LepuPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = FlutterHost()
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    init {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * Queues one result on the shadow LE scanner before scanning starts, for a device with the
     * given name, signal and bond state and no scan record.
     */
    private fun advertise(address: String, name: String, rssi: Int, bond: Int = BluetoothDevice.BOND_NONE) =
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(adapter.getRemoteDevice(address)
            .also { shadowOf(it).setName(name); shadowOf(it).setBondState(bond) }, null, rssi, 0))

    @Test
    fun scanReportsEachSupportedStrapOnceAndConnectsToTheAddressItReported() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        assertEquals(true, host.call("lepu", "device_support").value)
        assertEquals(true, host.call("lepu", "check_bluetooth_open").value)
        // The threshold saved under "hrThreshold" is what getJingXiRate reads back.
        PrefsStore.put("hrThreshold", 120, app)
        assertEquals(120, host.call("lepu", "getJingXiRate").value)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        advertise("00:11:22:33:44:55", "ER1 0780", -60)
        advertise("00:11:22:33:44:55", "ER1 0780", -58)
        advertise("66:77:88:99:AA:BB", "Band 7", -60)
        assertTrue(host.call("lepu", "start_scan").answered)
        // Two reports from the same strap give one entry, and the "Band 7" device is left out of
        // the list.
        assertEquals(listOf(mapOf("address" to "00:11:22:33:44:55", "name" to "ER1 0780")),
            host.sent("lepu", "update_device_list").map { it.args })
        assertEquals(1, scanner.activeScans.size)

        // the Dart side connects to the address it was sent; each call is answered
        assertTrue(host.call("lepu", "connect", "00:11:22:33:44:55").answered)
        assertEquals(false, host.call("lepu", "get_connect_state").value)
        // get_connect_state answers false until the strap at the connected address accepts.
        Er1Strap("00:11:22:33:44:55").accept()
        assertEquals(true, host.call("lepu", "get_connect_state").value)
        assertEquals(listOf(true, true, true), listOf("stop_scan", "disconnect", "unbound").map { host.call("lepu", it).answered })
    }

    @Test
    fun aBondedStrapIsConnectedAtOnceAndNotListed() {
        advertise("00:11:22:33:44:66", "ER1 0781", -60, BluetoothDevice.BOND_BONDED)
        host.call("lepu", "start_scan")
        assertTrue(host.sent("lepu", "update_device_list").isEmpty())
        // The bonded strap is never sent to Dart as a list entry, and no scan is left running.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
        Er1Strap("00:11:22:33:44:66").accept()
        assertEquals(true, host.call("lepu", "get_connect_state").value)
    }

    @Test
    fun frontServiceForwardsTheStrapAndTheWalkedDistanceToDart() {
        // The AMap location SDK needs both privacy calls before a location client is created, so
        // they come before the service starts.
        AMapLocationClient.updatePrivacyAgree(app, true)
        AMapLocationClient.updatePrivacyShow(app, true, true)
        assertTrue(host.call("lepu", "start_front_service").answered)
        // The LepuFrontService intent is picked from the started services, then the service is
        // created and given one start command so it can post its foreground notification.
        val service = Robolectric.buildService(LepuFrontService::class.java, generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == LepuFrontService::class.java.name }).create().startCommand(0, 1).get()
        assertEquals("慢病助手", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

        host.call("lepu", "connect", "00:11:22:33:44:55")
        val strap = Er1Strap().apply { accept() }
        assertTrue(host.call("lepu", "start_measure").answered)
        strap.heartRate(72)
        assertEquals(listOf(2, 1, 6), host.sent("lepu", "callbackConnectStateChanged").map { it.args })
        val rt = host.sent("lepu", "callbackRtData").single().args as Map<*, *>
        // With only one reading, the average and the maximum both equal it.
        assertEquals(listOf(72, 72, 72), listOf(rt["hr"], rt["avgHR"], rt["maxHR"]))
        // Less than ten seconds of measurement have passed, so the duration string starts with
        // 00:00:0.
        assertTrue((rt["durationString"] as String).startsWith("00:00:0"))
        assertEquals(72, host.call("lepu", "getRealTimeHr").value)

        gpsFix(0.0, 0)
        gpsFix(50.0, 10)
        assertTrue(host.call("lepu", "stop_front_service").answered)
        gpsFix(100.0, 20)
        // Only the two fixes before stop_front_service produce distance callbacks, rounding to 0
        // and 50; the fix after the stop adds none.
        assertEquals(listOf(0, 50), host.sent("lepu", "callbackDistanceChanged").map { (it.args as Double).roundToInt() })
        assertEquals(LepuFrontService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
