/*
 * Test helpers that stand in for a meter and for the system. bluetoothOn grants permissions and
 * enables the adapter, device and advertise make a named remote device and its scan result, and
 * service builds a GATT service. link offers that service on the device's newest GATT and reports
 * the connection, and notify pushes bytes into the app's callback. run advances real time and
 * looper time together, since both drive the code under test.
 */
package app.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

/** Plays a Bluetooth meter through Robolectric's shadows, as the device and the system would. */
object MeterPlay {
    /**
     * Read again on every use rather than kept.
     */
    val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()

    fun bluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * The id fills the first eight hex digits of the base UUID, e.g. 0x1001 gives
     * 00001001-0000-1000-8000-00805f9b34fb.
     */
    fun uuid(n: Int): UUID = UUID.fromString("%08x-0000-1000-8000-00805f9b34fb".format(n))
    fun hex(s: String) = s.split(" ").map { it.toInt(16).toByte() }.toByteArray()
    /**
     * %02X renders a negative byte as its unsigned value, so hex("FF").hex() gives FF again.
     */
    fun ByteArray.hex() = joinToString(" ") { "%02X".format(it) }

    fun device(address: String, name: String): BluetoothDevice = adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    fun advertise(device: BluetoothDevice, record: ByteArray? = null) =
        ScanResult(device, 1, 1, 0, 255, 127, -60, 0, record?.let { ScanRecord.parseFromBytes(it) }, 0L)

    /** A service with characteristics (uuid to properties); notifying ones get their CCCD. */
    fun service(id: Int, vararg chars: Pair<Int, Int>) = BluetoothGattService(uuid(id), 0).apply {
        chars.forEach { (c, p) ->
            addCharacteristic(BluetoothGattCharacteristic(uuid(c), p, 0).apply {
                // Only characteristics that notify or indicate get the descriptor; the test parses
                // as (p and mask) != 0.
                if (p and (PROPERTY_NOTIFY or PROPERTY_INDICATE) != 0) addDescriptor(BluetoothGattDescriptor(uuid(0x2902), 0))
            })
        }
    }

    /** The meter's side of a link: its services, then the connection. */
    fun link(device: BluetoothDevice, vararg services: BluetoothGattService): BluetoothGatt {
        // The newest GATT is used, so after a repeated connect the link attaches to the latest
        // one.
        val gatt = shadowOf(device).bluetoothGatts.last()
        // Services are added before the connection is reported, so a discovery run after
        // connecting finds them.
        services.forEach { s -> shadowOf(gatt).addDiscoverableService(s); s.characteristics.forEach { shadowOf(gatt).allowCharacteristicNotification(it) } }
        shadowOf(gatt).notifyConnection(device.address)
        return gatt
    }

    fun BluetoothGatt.char(id: Int) = services.flatMap { it.characteristics }.single { it.uuid == uuid(id) }

    fun BluetoothGatt.notify(id: Int, bytes: String) {
        // The bytes are both stored as the characteristic's value and passed to the callback, so
        // code that reads either one sees them.
        val c = char(id).apply { value = hex(bytes) }
        shadowOf(this).gattCallback.onCharacteristicChanged(this, c, hex(bytes))
    }

    /** Runs real time (worker threads, Rx timers) and the main looper's clock together. */
    fun run(ms: Long) = repeat((ms / 50).toInt().coerceAtLeast(1)) {
        // Steps are 50 ms each, with at least one: run(700) makes 14 steps and run(20) makes one.
        Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}
