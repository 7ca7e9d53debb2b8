/*
 * Walks the glucose meter plugin from scan to synced record as Dart sees it, over a simulated
 * adapter, scanner and GATT link built by MeterPlay. bindService hands a created GlucoseBleService
 * to every connection the app has bound, so the plugin's calls reach a real service instance. The
 * single test runs in order: scan, stop-scan notice, connect with device information and the
 * meter's services, the request for records, one notified record, unbound, and a stop_scan with
 * Bluetooth off.
 */
package app.obdetor.plugin

import android.bluetooth.BluetoothDevice.BOND_BONDED
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import app.AppTestRunner
import app.bluetooth.MeterPlay
import app.bluetooth.MeterPlay.char
import app.bluetooth.MeterPlay.hex
import app.bluetooth.MeterPlay.notify
import app.route.plugin.FlutterHost
import com.albemex.standard.ble.GlucoseBleService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration

@RunWith(AppTestRunner::class)
class ObdetorPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = FlutterHost()
    private val address = "F0:0A:11:22:33:44"

    /** Android binds the plugin to the glucose service. */
    private fun bindService() {
        MeterPlay.run(50)
        val service = Robolectric.buildService(GlucoseBleService::class.java).create().get()
        // Only connections already bound are listed, so this runs after the plugin has bound;
        // every one of them gets the same service binder.
        shadowOf(app).boundServiceConnections.forEach {
            it.onServiceConnected(ComponentName(app, GlucoseBleService::class.java), service.onBind(Intent()))
        }
    }

    @Test
    fun aRecordOfTheMeterReachesDart() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        MeterPlay.bluetoothOn()
        bindService()
        val meter = MeterPlay.device(address, "Meter")
        // disconnect before any link still answers, and with no error.
        assertEquals(null, host.call("obdetor", "disconnect").also { assertTrue(it.answered) }.error)
        assertTrue(host.call("obdetor", "start_scan").answered)
        MeterPlay.run(50)
        shadowOf(MeterPlay.adapter.bluetoothLeScanner).scanCallbacks.single().run {
            // Only the first advertisement is listed; the second device, with its different
            // advertised data, is left out of update_device_list.
            onScanResult(1, MeterPlay.advertise(meter, hex("02 01 06 03 03 08 18")))
            onScanResult(1, MeterPlay.advertise(MeterPlay.device("F0:0A:11:22:33:45", "Scale"), hex("03 03 0D 18")))
        }
        assertEquals(listOf(mapOf("address" to address, "name" to "Meter")), host.sent("obdetor", "update_device_list").map { it.args })
        // the service's stop-scan notice ends the page's scan
        app.sendBroadcast(Intent("com.albemex.standard.ble.INTENT_STOP_SCAN"))
        MeterPlay.run(50)
        // After the stop-scan broadcast, no scan callback is left registered with the scanner.
        assertEquals(0, shadowOf(MeterPlay.adapter.bluetoothLeScanner).scanCallbacks.size)

        val connected = host.call("obdetor", "connect", mapOf("address" to address))
        shadowOf(meter).setBondState(BOND_BONDED)
        // The device information values are set before the link, so they are already in place when
        // the connection reads them.
        val info = MeterPlay.service(0x180A, 0x2A25 to PROPERTY_READ, 0x2A28 to PROPERTY_READ).apply {
            getCharacteristic(MeterPlay.uuid(0x2A25)).setValue("SN1"); getCharacteristic(MeterPlay.uuid(0x2A28)).setValue("1.0")
        }
        val gatt = MeterPlay.link(meter, info,
            MeterPlay.service(0x1808, 0x2A18 to PROPERTY_NOTIFY, 0x2A34 to PROPERTY_NOTIFY, 0x2A52 to (PROPERTY_WRITE or PROPERTY_INDICATE)),
            MeterPlay.service(0x1805, 0x2A2B to (PROPERTY_NOTIFY or PROPERTY_WRITE)))
        MeterPlay.run(100)
        // The connect reply is checked only after the link has run, and the first device_state
        // sent to Dart is 1.
        assertEquals(true, connected.value)
        assertEquals(1, host.sent("obdetor", "device_state").first().args)

        // no record within 5 s: all records are asked for
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("01 01", gatt.char(0x2A52).value.hex())
        gatt.notify(0x2A18, "02 03 00 E8 07 01 02 03 04 05 38 00 11")
        MeterPlay.run(600)
        // SimpleDateFormat here uses the default time zone, and dividing by 1000 gives the epoch
        // seconds that sync_data carries in "time".
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05")!!.time / 1000
        assertEquals(listOf(listOf(mapOf("data" to 5.6, "ketone" to 0, "sequence" to 3, "context" to 1, "time" to time, "timeoffset" to 0))),
            host.sent("obdetor", "sync_data").map { it.args })
        // unbound asks the bound service for all records again
        gatt.char(0x2A52).value = byteArrayOf()
        assertEquals(null, host.call("obdetor", "unbound").also { assertTrue(it.answered) }.error)
        assertEquals("01 01", gatt.char(0x2A52).value.hex())
        // Bluetooth off: the adapter offers no LE scanner
        shadowOf(MeterPlay.adapter).run { setEnabled(false); setBleScanAlwaysAvailable(false) }
        // stop_scan must still answer when the adapter offers no LE scanner.
        assertTrue(host.call("obdetor", "stop_scan").answered)
    }
}
