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
        host.call("huayi", "start_scan")
        assertTrue(MeterPlay.adapter.isDiscovering)
        val device = MeterPlay.device(address, "GLUPAD-A1")
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        MeterPlay.run(50)
        assertEquals(listOf(mapOf("address" to address, "name" to "GLUPAD-A1")), host.sent("huayi", "update_device_list").map { it.args })

        // the user pairs the meter when asked
        shadowOf(device).setCreatedBond(true)
        val connected = host.call("huayi", "connect", mapOf("address" to address))
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
        MeterPlay.run(300)
        assertEquals(true, connected.value)
        assertEquals(listOf(1, 2), host.sent("huayi", "device_state").map { it.args })

        val socket = GlucoseDevice::class.java.getDeclaredField("socket").apply { isAccessible = true }.get(GlucoseDevice.instance) as BluetoothSocket
        val records = """[{"glucose_id":"7","glucose_value":"5.6","glucose_time":"2024-01-02 03:04:05"},""" +
            """{"glucose_id":"8","glucose_value":"x","glucose_time":"bad"}]"""
        shadowOf(socket).inputStreamFeeder.run {
            write("""{"code":200,"data":{"status":"glucose_data_send","glucose_data":$records}}""".toByteArray() + 0); flush()
        }
        MeterPlay.run(300)
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05")!!.time
        assertEquals(listOf(mapOf("data" to 5.6, "time" to time)), host.sent("huayi", "sync_data").map { it.args })
        val ack = """{"send":"glucose_data_reply","glucose_data":["7","8"]}""" + "\u0000"
        assertEquals(ack, String(shadowOf(socket).outputStreamSink.readNBytes(ack.length)))
        host.call("huayi", "disconnect")
        MeterPlay.run(50)
        assertEquals(0, host.sent("huayi", "device_state").last().args)
    }
}
