/*
 * Drives the band plugin on the "heying" channel against a simulated adapter and GATT link, the
 * way its Flutter page would. Setup grants scan and connect permissions, turns the adapter on and
 * starts the route page for "heying". connect builds the band's service with a write
 * characteristic that records every written frame as hex in writes. band feeds incoming frames
 * through the GATT callback. The tests then compare the frames written, the messages sent to Dart
 * and the values the calls return.
 */
package app.plugin

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Looper
import app.AppTestRunner
import app.route.host.RouteActivityIntentBuilder
import app.route.plugin.FlutterHost
import com.quanovo.ysjk.CRouteFlutterActivity
import e.s.a.c.a_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.UUID

@RunWith(AppTestRunner::class)
class HeyingPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = FlutterHost()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val writes = mutableListOf<String>()
    /**
     * Set by connect; band and the disconnect steps always use the latest link.
     */
    private lateinit var gatt: BluetoothGatt
    /**
     * Added to each link's service; band reports every incoming frame on this characteristic.
     */
    private val notify = BluetoothGattCharacteristic(a_2.NOTIFY, PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
    }

    init {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        val page = RouteActivityIntentBuilder(CRouteFlutterActivity::class.java).setRouteName("heying").build(app)
        Robolectric.buildActivity(CRouteFlutterActivity::class.java, page).setup()
    }

    /**
     * idleFor with 0 runs only work due now; a positive ms also moves the clock forward, so
     * delayed work comes due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Idles once after each call, so work the call posted has run before the caller reads the
     * reply.
     */
    private fun call(method: String, args: Any? = null) = host.call("heying", method, args).also { idle() }
    private fun sent(method: String) = host.sent("heying", method).map { it.args as Map<*, *> }
    /**
     * Turns space-separated hex pairs into bytes, so "01 02" becomes the two bytes 0x01 and 0x02.
     */
    private fun hex(s: String) = s.split(" ").map { it.toInt(16).toByte() }.toByteArray()

    /** The band sends a frame, then the app's 500 ms command delay passes. */
    private fun band(frame: String) {
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notify, hex(frame))
        idle(); idle(500)
    }

    private fun connect(band: BluetoothDevice) {
        val write = object : BluetoothGattCharacteristic(a_2.WRITE, PROPERTY_WRITE, PERMISSION_WRITE) {
            // Records each written value as uppercase two-digit hex pairs separated by spaces.
            override fun setValue(value: ByteArray?) = super.setValue(value).also { writes += value!!.joinToString(" ") { "%02X".format(it) } }
        }
        assertTrue(call("connect", mapOf("address" to band.address)).answered)
        // The link the plugin opened last is the one for this connect.
        gatt = shadowOf(band).bluetoothGatts.last()
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(a_2.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(write); addCharacteristic(notify)
        })
        shadowOf(gatt).allowCharacteristicNotification(notify)
        shadowOf(gatt).notifyConnection(band.address)
        // Four idles let each connection step that the previous one posts run before the test
        // continues.
        repeat(4) { idle() }
    }

    @Test
    fun bandIsFoundSetUpAndItsSportsAndHeartRateReachDart() {
        val band = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("UM68T-1") }
        val other = adapter.getRemoteDevice("00:11:22:33:44:66").also { shadowOf(it).setName("XYZ") }
        // Both devices are already scan results when startScan is called, yet only the one named
        // "UM68T-1" is reported to Dart.
        listOf(band, other).forEach { shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(it, null, -50, 0)) }
        assertTrue(call("startScan").answered)
        assertEquals(listOf(mapOf("address" to band.address, "name" to "UM68T-1")), sent("deviceScanResult"))
        assertTrue(call("stopScan").answered)

        connect(band)
        assertEquals(listOf(mapOf("status" to true)), sent("connectStatus"))
        assertEquals(true, call("getConnectStatus").value)
        // Only the first byte of the first write after connecting is compared.
        assertEquals("01 ", writes.single().take(3))
        band("01 02")
        band("02")
        // Each of the two frames is answered by one more write, after the 500 ms delay that band
        // waits out.
        assertEquals(listOf("02 01", "04 02"), writes.drop(1))

        // With sportsMode 1 and a sportStartTime of 0, the sync starts; its request frame appears
        // only after a further 500 ms.
        assertEquals(true, call("syncSportData", mapOf<String, Any>("sportStartTime" to 0L, "sportsMode" to 1)).value)
        idle(500)
        assertEquals("03 16 01 01 01 01", writes.last())
        band("03 01")
        // outdoor run 2024-01-01 08:00:00 to 08:30:00, 1234 steps, 56 kcal, 1234 m, average 120 bpm
        band("06 01 18 01 01 08 00 00 18 01 01 08 1E 00 D2 04 38 00 D2 04 78 05")
        val format = SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA)
        // sportTime "30" is the minutes between start and end, and both times are epoch
        // milliseconds parsed in the same format.
        assertEquals(listOf(mapOf("data" to listOf(mapOf("sportTime" to "30", "sportStartTime" to format.parse("20240101080000")!!.time,
            "sportEndTime" to format.parse("20240101083000")!!.time, "sportMode" to "户外跑", "distance" to 1234, "avgHr" to 120)))),
            sent("syncDataCallBack"))

        band("07 48 00")
        band("07 50 01")
        // Once both frames have arrived, getRealTimeHr answers 72.
        assertEquals(72, call("getRealTimeHr").value)
        shadowOf(gatt).notifyDisconnection(band.address)
        idle()
        // connectStatus went true on connect and false on the disconnect.
        assertEquals(listOf(true, false), sent("connectStatus").map { it["status"] })
        assertTrue(call("disConnect").answered)
    }

    @Test
    fun syncWaitsForABandThatSupportsItAndResumesFromTheLastSync() {
        connect(adapter.getRemoteDevice("00:11:22:33:44:55"))
        // After "01 00" both syncs below answer false; after "01 02" one can start.
        band("01 00")
        val sync = { call("syncSportData", mapOf<String, Any>("sportStartTime" to 0L, "sportsMode" to 25)).value.also { idle(500) } }
        assertEquals(listOf(false, false), listOf(sync(), sync()))
        band("01 02")
        assertEquals(true, sync())
        // A second sync while one is still running answers false.
        assertEquals(false, sync())
        band("03 00")
        // "03 00" ends the sync with an empty data list, and the time read next is used by the
        // following request.
        assertEquals(listOf(mapOf("data" to emptyList<Any>())), sent("syncDataCallBack"))
        val last = app.getSharedPreferences("heying", Context.MODE_PRIVATE).getLong("sp_key_sync_time", 0)
        assertEquals(true, sync())
        // The stored time is formatted as yyMMddHHmm, cut into two-digit fields and each written
        // as one hex byte, so a minute of 30 becomes 1E; this resumed request follows 03 in place
        // of the first request's fixed bytes.
        val since = SimpleDateFormat("yyMMddHHmm", Locale.CHINA).format(Date(last)).chunked(2).joinToString(" ") { "%02X".format(it.toInt()) }
        assertEquals(listOf("03 16 01 01 01 01", "03 $since"), writes.filter { it.startsWith("03") })

        // the band drops out before its records come: the sync ends, and the next link can sync
        shadowOf(gatt).notifyDisconnection(gatt.device.address)
        idle()
        // Connecting again to the same device replaces gatt with the new link.
        connect(gatt.device)
        band("01 02")
        // The dropped link ended the earlier sync, so a new one can start.
        assertEquals(true, sync())
    }

    @Test
    fun openBluetoothAnswersAtOnceWhenOnAndEveryRequestWaitingForTheRadio() {
        assertEquals(true, call("openBluetooth").value)
        shadowOf(adapter).setEnabled(false)
        // Both calls made while the radio is off or turning on get their answer only from the
        // STATE_ON broadcast below.
        val first = call("openBluetooth")
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_ON)
        val second = call("openBluetooth")
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        idle()
        assertEquals(listOf(true, true), listOf(first.value, second.value))
    }
}
