package bloodpressure.ble

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import app.AppTestRunner
import app.bluetooth.MeterPlay
import app.bluetooth.MeterPlay.char
import app.bluetooth.MeterPlay.hex
import app.bluetooth.MeterPlay.notify
import app.route.plugin.FlutterHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class SphygmomanometerPluginTest {
    private val host = FlutterHost()
    private val address = "AA:BB:CC:DD:EE:1F"

    @Test
    fun aMeasurementOfTheCuffReachesDart() {
        MeterPlay.bluetoothOn()
        val cuff = MeterPlay.device(address, "BPM")
        shadowOf(MeterPlay.adapter.bluetoothLeScanner).run {
            // Two advertisements are queued, but only the cuff's should reach Dart; the device
            // named TV must be left out.
            addScanResult(MeterPlay.advertise(cuff)); addScanResult(MeterPlay.advertise(MeterPlay.device("AA:BB:CC:DD:EE:20", "TV")))
        }
        host.call("sphygmomanometer", "start_scan", emptyMap<String, Any>())
        // The listed name adds the last two address bytes without their colon to the advertised
        // name, so "BPM" at …EE:1F becomes "BPM EE1F".
        assertEquals(listOf(mapOf("address" to address, "name" to "BPM EE1F")), host.sent("sphygmomanometer", "update_device_list").map { it.args })

        // a second connect replaces the first, whose link is closed and answered false
        val dropped = host.call("sphygmomanometer", "connect", mapOf("address" to address))
        val connected = host.call("sphygmomanometer", "connect", mapOf("address" to address))
        // The cuff exposes service 0x18F0. Replies are injected on the notify characteristic
        // 0x2AF0, and the plugin's commands land on the writable 0x2AF1.
        val gatt = MeterPlay.link(cuff, MeterPlay.service(0x18F0, 0x2AF0 to PROPERTY_NOTIFY, 0x2AF1 to PROPERTY_WRITE))
        // the cuff's notifications are switched on at the cuff: its CCCD is written
        assertEquals("01 00", shadowOf(gatt).latestWrittenBytes.hex())
        // Reads only the current value of the write characteristic, so each check sees the latest
        // command and not a history of them.
        val written = { gatt.char(0x2AF1).value.hex() }
        // A longer wait than the later steps: both connect answers and the first command are only
        // checked after it.
        MeterPlay.run(1600)
        assertEquals(listOf(false, true), listOf(dropped.value, connected.value))
        // The closed link is the first GATT the cuff ever opened, the one belonging to the dropped
        // connect.
        assertTrue(shadowOf(shadowOf(cuff).bluetoothGatts.first()).isClosed)
        // Two connects still produce a single device_state report.
        assertEquals(listOf(1), host.sent("sphygmomanometer", "device_state").map { it.args })
        assertEquals("02 40 DC 01 AE 33", written())
        // Each notified reply is answered with the next command, which shows in written() only
        // after the clock has run.
        gatt.notify(0x2AF0, "02 40 AE 01 05 64 00")
        MeterPlay.run(50)
        assertEquals("02 40 DC 01 AB 36", written())
        host.call("sphygmomanometer", "start_measure")
        MeterPlay.run(50)
        assertEquals("02 40 DC 01 A1 3C", written())

        gatt.notify(0x2AF0, "02 40 DC 01 0A 00 3C")
        gatt.notify(0x2AF0, "02 40 DC 01 1C 00 78 00 50 00 00 00 48 00 00 00 00")
        // a failed measurement ends it without a result
        gatt.notify(0x2AF0, "02 40 DC 01 0E 00 00 00 00 00 00 00 05 00 00 00 00")
        MeterPlay.run(50)
        // Four state reports come from start_measure plus three notifications. There is exactly
        // one measure_result, so the failed measurement after the good one adds no second result.
        assertEquals(listOf(0, 1, 0, 0), host.sent("sphygmomanometer", "measure_state").map { it.args })
        val result = host.sent("sphygmomanometer", "measure_result").single().args as Map<*, *>
        assertEquals(listOf(120, 80, 72, address), listOf(result["high"], result["low"], result["rate"], result["address"]))
        // Only the order of the start and end times is checked, because their exact values depend
        // on the clock.
        assertEquals(true, (result["endMeasureTime"] as Long) >= (result["startMeasureTime"] as Long))

        // the cuff drops out: a scan for its address opens a new link, not the closed one
        shadowOf(gatt).notifyDisconnection(address)
        MeterPlay.run(50)
        // A scan given the cuff's address reconnects to it instead of only listing devices.
        host.call("sphygmomanometer", "start_scan", mapOf("address" to address))
        val again = MeterPlay.link(cuff, MeterPlay.service(0x18F0, 0x2AF0 to PROPERTY_NOTIFY, 0x2AF1 to PROPERTY_WRITE))
        MeterPlay.run(50)
        assertTrue(again !== gatt && shadowOf(again).isConnected)
        // The new link is reported as connected again.
        assertEquals(1, host.sent("sphygmomanometer", "device_state").last().args)
    }
}
