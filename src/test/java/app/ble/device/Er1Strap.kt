/*
 * Plays the strap's side of a Bluetooth link in Robolectric: accept finds the GATT the app opened,
 * offers the command and data characteristics and reports the connection, and heartRate then
 * pushes frames into the app's GATT callback on that same data characteristic. accept must run
 * before heartRate, which otherwise fails on the unset gatt.
 */
package app.ble.device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.os.Looper
import app.ble.er1.device.support.Er1Checksum
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

/** An ER1 heart-rate strap played over Robolectric's GATT shadows, once the app has asked to connect to it. */
class Er1Strap(val address: String = "00:11:22:33:44:55") {
    private val data = BluetoothGattCharacteristic(LepuBleConnection.CHAR_UUID_DATA, PROPERTY_NOTIFY, 0)
    private lateinit var gatt: BluetoothGatt

    /** Accepts the app's pending connection and lets the link come up. */
    fun accept(manager: LepuBluetoothManager = LepuBluetoothManager.getInstance()) {
        // Lets the app's pending connect reach the shadow device first, so single() finds exactly
        // one GATT; none or several would throw.
        run(100)
        gatt = shadowOf(manager.bleService.device).bluetoothGatts.single()
        data.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        val service = BluetoothGattService(LepuBleConnection.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(LepuBleConnection.CHAR_UUID_CMD, PROPERTY_WRITE_NO_RESPONSE, 0))
        service.addCharacteristic(data)
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(data)
        shadowOf(gatt).notifyConnection(address)
        // Ten steps of 40 ms real sleep and 100 ms of looper time each, enough for discovery and
        // notification setup.
        run(1000)
    }

    /** Sends a real-time data reply carrying this heart rate. */
    fun heartRate(hr: Int) {
        val frame = "A5 03 FC 01 05 16 00 00 00 00 50 00 00 00 00 02 00 00 00 00 00 00 00 00 00 00 00 00 00 00"
            .split(" ").map { it.toInt(16).toByte() }.toByteArray()
        // Only byte 7 carries the rate; toByte keeps the low eight bits, so 200 is stored as -56,
        // bit pattern C8.
        frame[7] = hr.toByte()
        frame[frame.size - 1] = Er1Checksum.getCheckSum(frame)
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, data, frame)
        run(100)
    }

    companion object {
        /** Nordic's library waits on real timers, the app on the main looper's clock. */
        fun run(ms: Long) = repeat((ms / 100).toInt()) {
            // Steps come in whole 100 ms units, e.g. run(150) makes one step and run(50) makes
            // none.
            Thread.sleep(40); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }
}
