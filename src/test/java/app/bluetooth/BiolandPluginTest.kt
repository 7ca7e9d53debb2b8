/*
 * Tests the meter's Flutter channel against a shadowed meter: calls go in through the host, and
 * what the plugin sent to Dart is read back per method. The meter is a service with one write
 * characteristic and one indicating characteristic. Each test scans, connects through the channel,
 * lets MeterPlay answer as the device, and checks device_state, the written commands and
 * sync_data.
 */
package app.bluetooth

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import app.AppTestRunner
import app.bluetooth.MeterPlay.char
import app.bluetooth.MeterPlay.hex
import app.bluetooth.MeterPlay.notify
import app.route.plugin.FlutterHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat

@RunWith(AppTestRunner::class)
class BiolandPluginTest {
    private val host = FlutterHost()
    private val address = "C0:26:DA:00:11:22"
    private val meter = MeterPlay.service(0x1000, 0x1001 to PROPERTY_WRITE, 0x1002 to PROPERTY_INDICATE)

    /**
     * Permissions are granted again before every test, because each test runs with a new
     * Application.
     */
    @Before
    fun on() = MeterPlay.bluetoothOn()

    /**
     * The channel must answer the connect; the 700 ms that follow let the plugin open its GATT
     * before MeterPlay.link answers on the newest GATT of the device.
     */
    private fun connect() = MeterPlay.device(address, "Bioland-BGM 01").let { device ->
        assertTrue(host.call("bioland", "connect", mapOf("address" to address)).answered)
        MeterPlay.run(700)
        MeterPlay.link(device, meter).also { MeterPlay.run(100) }
    }

    /**
     * Reads the value last set on the write characteristic, so only the most recent command is
     * seen.
     */
    private fun written(gatt: android.bluetooth.BluetoothGatt) = gatt.char(0x1001).value.hex()

    @Test
    fun aReadingOfTheMeterReachesDart() {
        MeterPlay.adapter.bluetoothLeScanner.let { shadowOf(it).addScanResult(MeterPlay.advertise(MeterPlay.device(address, "Bioland-BGM 01"))) }
        assertTrue(host.call("bioland", "start_scan").answered)
        MeterPlay.run(100)
        assertEquals(listOf(mapOf("address" to address, "name" to "Bioland-BGM 01")), host.sent("bioland", "update_device_list").map { it.args })
        assertTrue(host.call("bioland", "stop_scan").answered)

        val gatt = connect()
        assertEquals(listOf(0, 1), host.sent("bioland", "device_state").map { it.args })
        assertEquals(1, host.call("bioland", "device_state").value)
        assertTrue(host.call("bioland", "to_measure", 0).answered)
        MeterPlay.run(100)
        // take(8) keeps three bytes of the hex text, e.g. "5A 0A 00" out of a longer command.
        assertEquals("5A 0A 00", written(gatt).take(8))
        gatt.notify(0x1002, "55 0B 03 18 05 06 07 08 00 7E 00")
        MeterPlay.run(100)
        // Parsed in the default time zone, so the expected timestamp follows the zone the test
        // runs in.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-05-06 07:08")!!.time
        assertEquals(listOf(mapOf("isHistory" to false, "list" to listOf(mapOf("time" to time, "value" to 7.0)))),
            host.sent("bioland", "sync_data").map { it.args })
        // Dart's upload time in seconds fits in 32 bits and arrives as an Int
        assertEquals("notImplemented", host.call("bioland", "setUploadTimeStamp", 1700000000).error)
        shadowOf(gatt).notifyDisconnection(address)
        MeterPlay.run(50)
        // The disconnection adds one more state after the earlier two.
        assertEquals(listOf(0, 1, 0), host.sent("bioland", "device_state").map { it.args })
    }

    @Test
    fun aConnectLeftUnansweredCanBeMadeAgain() {
        MeterPlay.device(address, "Bioland-BGM 01")
        host.call("bioland", "start_scan")
        host.call("bioland", "connect", mapOf("address" to address))
        // No link follows, so the connect is still pending when disconnect is called, and
        // connect() then binds to the newer GATT.
        MeterPlay.run(700)
        assertTrue(host.call("bioland", "disconnect").answered)
        connect()
        assertEquals(1, host.sent("bioland", "device_state").last().args)
    }

    @Test
    fun aConnectCalledOffBeforeItsStartCanBeMadeAgain() {
        MeterPlay.device(address, "Bioland-BGM 01")
        host.call("bioland", "start_scan")
        host.call("bioland", "connect", mapOf("address" to address))
        // Called straight after connect, before any looper time has passed.
        assertTrue(host.call("bioland", "unbound").answered)
        host.call("bioland", "start_scan")
        connect()
        assertEquals(1, host.sent("bioland", "device_state").last().args)
    }

    @Test
    fun historyIsCollectedUntilItsEndAndTheInfoPacketGivesTheSerial() {
        MeterPlay.device(address, "Bioland-BGM 01")
        host.call("bioland", "start_scan")
        val gatt = connect()
        host.call("bioland", "to_measure", 1)
        MeterPlay.run(100)
        assertEquals("5A 0A 03", written(gatt).take(8))
        gatt.notify(0x1002, "55 0F 00 02 01 00 00 00 42 47 4D 30 30 30 31")
        gatt.notify(0x1002, "55 0B 03 18 05 06 07 08 00 7E 00")
        gatt.notify(0x1002, "55 0B 03 18 05 07 09 30 00 48 01")
        MeterPlay.run(100)
        assertEquals(listOf("BGM0001"), host.sent("bioland", "saveSn").map { it.args })
        // History records are held back: nothing reaches sync_data until the end packet arrives.
        assertEquals(listOf<Any?>(), host.sent("bioland", "sync_data").map { it.args })
        gatt.notify(0x1002, "55 06 05 00 00 00")
        MeterPlay.run(100)
        val day = SimpleDateFormat("yyyy-MM-dd HH:mm")
        // Both held records go out in one message, flagged as history and kept in arrival order.
        assertEquals(listOf(mapOf("isHistory" to true, "list" to listOf(
            mapOf("time" to day.parse("2024-05-06 07:08")!!.time, "value" to 7.0),
            mapOf("time" to day.parse("2024-05-07 09:48")!!.time, "value" to 18.2)))),
            host.sent("bioland", "sync_data").map { it.args })
        // the history already delivered is not sent again when the meter goes
        shadowOf(gatt).notifyDisconnection(address)
        MeterPlay.run(50)
        assertEquals(1, host.sent("bioland", "sync_data").size)
    }
}
