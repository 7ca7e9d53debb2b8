/*
 * Drives the huayi plugin over classic Bluetooth from start to finish. Discovery runs on
 * ACTION_FOUND broadcasts and pairing on a bond-state broadcast. After that, the plugin reads a
 * socket stream of zero-terminated JSON replies: the records in them are sent to Dart as
 * sync_data, and each reply is acknowledged on the socket with its record ids. The socket is taken
 * from GlucoseDevice.instance, so the connect step must come first. Every later step relies on the
 * state the earlier ones left.
 */
package com.quanovo.huayi

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import app.AppTestRunner
import app.bluetooth.MeterPlay
import app.bluetooth.device.GlucoseDevice
import app.route.plugin.FlutterHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat

@RunWith(AppTestRunner::class)
class HuayiPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = FlutterHost()
    private val address = "00:15:83:00:44:55"

    @Test
    fun recordsOfTheMeterReachDartAndAreAcknowledged() {
        MeterPlay.bluetoothOn()
        // answered means the plugin replied to the call at all.
        assertTrue(host.call("huayi", "start_scan").answered)
        assertTrue(MeterPlay.adapter.isDiscovering)
        val device = MeterPlay.device(address, "GLUPAD-A1")
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        // The same device is found twice but must be listed only once.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        MeterPlay.run(50)
        assertEquals(listOf(mapOf("address" to address, "name" to "GLUPAD-A1")), host.sent("huayi", "update_device_list").map { it.args })
        assertTrue(host.call("huayi", "stop_scan").answered)

        // the user pairs the meter when asked
        shadowOf(device).setCreatedBond(true)
        val connected = host.call("huayi", "connect", mapOf("address" to address))
        // The shadow's bond state is set before the broadcast, so reading the device agrees with
        // the broadcast's extra.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
        MeterPlay.run(300)
        assertEquals(true, connected.value)
        // The device state is reported twice during connect: 1, then 2.
        assertEquals(listOf(1, 2), host.sent("huayi", "device_state").map { it.args })

        // Read reflectively from the private field, so the test can feed the socket's input and
        // read its output.
        val socket = GlucoseDevice::class.java.getDeclaredField("socket").apply { isAccessible = true }.get(GlucoseDevice.instance) as BluetoothSocket
        val records = """[{"glucose_id":"7","glucose_value":"5.6","glucose_time":"2024-01-02 03:04:05"},""" +
            """{"glucose_id":"8","glucose_value":"x","glucose_time":"bad"}]"""
        // Wraps records in the reply envelope and appends one zero byte as the terminator that
        // separates replies in the stream.
        val message = { records: String -> """{"code":200,"data":{"status":"glucose_data_send","glucose_data":$records}}""".toByteArray() + 0 }
        val last = message("""[{"glucose_id":"10","glucose_value":"7.2","glucose_time":"2024-01-02 05:04:05"}]""")
        shadowOf(socket).inputStreamFeeder.run {
            // two replies in one read, then one reply over two reads
            write(message(records) + message("""[{"glucose_id":"9","glucose_value":"6.1","glucose_time":"2024-01-02 04:04:05"}]""")); flush()
            MeterPlay.run(100)
            // The first 40 bytes end in the middle of the reply, so the reader has to keep them
            // until the rest arrives.
            write(last.copyOfRange(0, 40)); flush()
            MeterPlay.run(100)
            write(last.copyOfRange(40, last.size)); flush()
        }
        MeterPlay.run(300)
        val day = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Record 8, with value "x" and time "bad", is missing from sync_data. Values arrive as
        // doubles and times as epoch milliseconds in the default time zone.
        assertEquals(listOf(mapOf("data" to 5.6, "time" to day.parse("2024-01-02 03:04:05")!!.time),
            mapOf("data" to 6.1, "time" to day.parse("2024-01-02 04:04:05")!!.time), mapOf("data" to 7.2, "time" to day.parse("2024-01-02 05:04:05")!!.time)),
            host.sent("huayi", "sync_data").map { it.args })
        // One acknowledgement per reply, in arrival order, each zero-terminated. Record 8 is still
        // acknowledged along with record 7.
        val ack = listOf("\"7\",\"8\"", "\"9\"", "\"10\"").joinToString("") { """{"send":"glucose_data_reply","glucose_data":[$it]}""" + "\u0000" }
        // All characters are ASCII apart from the zero byte, so the string length equals the byte
        // count to read.
        assertEquals(ack, String(shadowOf(socket).outputStreamSink.readNBytes(ack.length)))
        assertTrue(host.call("huayi", "disconnect").answered)
        MeterPlay.run(50)
        assertEquals(0, host.sent("huayi", "device_state").last().args)
        // Unbinding the paired address answers true.
        assertEquals(true, host.call("huayi", "unbound", mapOf("address" to address)).value)
    }
}
