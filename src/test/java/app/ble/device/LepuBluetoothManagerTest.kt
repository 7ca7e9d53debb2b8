/*
 * Drives the strap connection end to end in Robolectric. The test builds the GATT service itself,
 * records every command the app writes by subclassing the command characteristic, and then asserts
 * the connect states, the set of framed commands, and the heart-rate info built from a reply that
 * arrives in two notifications, once before recording starts and once after.
 */
package app.ble.device

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.os.Looper
import app.ble.er1.device.support.Er1Checksum
import app.callback.ConnectItemListener
import app.callback.HeartRateDataListener
import app.storage.PrefsStore
import com.welsanex.lepuble.ble.obj.RTHeartRateInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import app.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

@RunWith(AppTestRunner::class)
class LepuBluetoothManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A fresh manager is installed as the singleton for each test instance, with the test
     * Application as its context.
     */
    private val manager = LepuBluetoothManager().also { LepuBluetoothManager.instance = it; it.setContext(app) }

    private fun hex(s: String) = s.split(" ").map { it.toInt(16).toByte() }.toByteArray()
    private fun ByteArray.hex() = joinToString(" ") { "%02X".format(it) }

    /** Nordic's library waits on real timers, the polling on the main looper's clock. */
    private fun run(ms: Long) = repeat((ms / 100).toInt()) {
        Thread.sleep(40); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test
    fun er1LinkSendsFramedCommandsAndTurnsHeartRateRepliesIntoRealTimeInfo() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        PrefsStore.put("hrThreshold", 120, app)
        val states = mutableListOf<Int>()
        val rates = mutableListOf<RTHeartRateInfo>()
        manager.addListeners(ConnectItemListener { states += it.connectState }, object : HeartRateDataListener {
            override fun onRealTimeHeartRate(data: RTHeartRateInfo) { rates += data }
            override fun onMessage(msg: String) {}
        })
        val writes = mutableListOf<ByteArray>()
        val cmd = object : BluetoothGattCharacteristic(LepuBleConnection.CHAR_UUID_CMD, PROPERTY_WRITE_NO_RESPONSE, 0) {
            // Every setValue on the command characteristic is captured, so writes holds each frame
            // in write order.
            override fun setValue(value: ByteArray?) = super.setValue(value).also { writes += value!! }
        }
        val data = BluetoothGattCharacteristic(LepuBleConnection.CHAR_UUID_DATA, PROPERTY_NOTIFY, 0)
        data.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        val service = BluetoothGattService(LepuBleConnection.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(cmd); service.addCharacteristic(data)

        manager.connectDevice("00:11:22:33:44:55")
        run(100)
        // After 100 ms the app's connect has produced exactly one GATT on the shadow device, and
        // only then can the service be offered on it.
        val gatt = shadowOf(manager.bleService.device).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(data)
        shadowOf(gatt).notifyConnection("00:11:22:33:44:55")
        run(2000)
        assertEquals(listOf(2, 1, 6), states)
        // info, vibration at the stored threshold and real-time polls (their order follows the
        // library's real-time timers); the sequence byte is masked
        assertEquals(setOf("A5 E1 1E 00 ss 00 00", "A5 04 FB 00 ss 03 00 01 78 FF", "A5 03 FC 00 ss 01 00 7D"),
            writes.map { it.hex().replaceRange(12, 14, "ss").dropLast(3) }.toSet())
        // The hex comparison above masks characters 12 and 13, which are the fifth byte, and drops
        // the last byte with its space; because it compares sets, repeated polls over the two
        // seconds count once. The dropped byte is checked here instead: each frame must end with
        // its own checksum.
        assertTrue(writes.all { it.last() == Er1Checksum.getCheckSum(it) })

        // a reply split over two notifications, hr 72, before and after recording starts
        val reply = hex("A5 03 FC 01 05 16 00 48 00 00 50 00 00 00 00 02 00 00 00 00 00 00 00 00 00 00 00 00 00 29")
        // The 30-byte reply is cut into 10 and 20 bytes, so the manager has to join the two
        // notifications into one frame.
        val notify = { shadowOf(gatt).gattCallback.run { onCharacteristicChanged(gatt, data, reply.copyOf(10)); onCharacteristicChanged(gatt, data, reply.copyOfRange(10, reply.size)) } }
        notify()
        run(100)
        manager.startRecording()
        run(1000)
        notify()
        run(100)
        // The first reply comes before recording, so it has no duration; for the second, the
        // expected text pads the seconds to a single digit, which holds only while less than ten
        // seconds have been recorded.
        assertEquals(listOf("72 72 72 - 0", "72 72 72 00:00:0${rates[1].duration / 1000} ${rates[1].duration}"),
            rates.map { "${it.hr} ${it.avgHR} ${it.maxHR} ${it.durationString} ${it.duration}" })
        assertTrue(rates[1].duration > 0)
        assertTrue(manager.isConnected && manager.isRecording)
    }
}
