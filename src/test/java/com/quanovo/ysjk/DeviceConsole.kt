/*
 * Turns console commands into Bluetooth events the app observes, and reports the bytes the app
 * writes back. command reads a word pair such as ble scan and drives Robolectric's adapter, LE
 * scanner, GATT and socket shadows. Services registered per address by ble gatt are what ble
 * connect exposes and what notify and value look up, so gatt must come before connect. settle is
 * polled after each command and prints only writes that changed since it last looked. The two
 * shadows at the end, installed by StartConsole's Config, make insecure RFCOMM sockets and GATT
 * connection state behave as the console needs.
 */
package com.quanovo.ysjk

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothManager

/**
 * The start console's `ble` and `bt` commands: plays Bluetooth devices through Robolectric's
 * shadows (LE scan results, a GATT server's services, notifications and the bytes the app writes;
 * classic discovery and the RFCOMM socket's streams).
 */
class DeviceConsole(private val app: Application) {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * GATT services by device address; device() adds an empty list for every address it plays, so
     * settle watches those devices even with no services.
     */
    private val services = HashMap<String, MutableList<BluetoothGattService>>()
    /**
     * Last bytes printed for each GATT client, so a write is reported once rather than on every
     * poll.
     */
    private val lastWritten = HashMap<BluetoothGatt, ByteArray?>()
    /**
     * The app's RFCOMM client socket, created by rfcomm() on the first bt send or text and then
     * reused.
     */
    private var socket: BluetoothSocket? = null

    val help = "ble on|off, ble scan <address> <name> [rssi] [adv-hex], ble gatt <address> <service> <characteristic>..., " +
        "ble connect|disconnect <address>, ble notify|value <address> <characteristic> <hex>, " +
        "bt found|bonded <address> <name>, bt send <hex>, bt text <text, \\0 for a NUL byte>"

    /**
     * Returns false when the first two words name no command, letting the caller print help;
     * missing arguments throw instead, through !! or an index, and the console loop reports the
     * error.
     */
    fun command(args: List<String>): Boolean {
        val address = args.getOrNull(2)
        // The key joins both words, so a lone ble becomes ble null and falls to else.
        when ("${args[0]} ${args.getOrNull(1)}") {
            "ble on", "ble off" -> {
                shadowOf(adapter).setEnabled(args[1] == "on")
                // The broadcast carries the adapter's new state so receivers listening for state
                // changes react as on a phone.
                app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, adapter.state))
            }
            "ble scan" -> {
                val device = device(address!!, args[3])
                val name = args[3].toByteArray()
                // The record is a fixed three-byte head, then a name structure whose length byte
                // counts one extra byte besides the name, then any hex the user appended; for the
                // name Cuff (4 bytes) the length byte is 5.
                val record = byteArrayOf(2, 1, 6, (name.size + 1).toByte(), 9) + name + (args.getOrNull(5)?.let { hex(it) } ?: ByteArray(0))
                // RSSI defaults to -60 when the fourth argument is absent.
                val rssi = args.getOrNull(4)?.toInt() ?: -60
                val result = ScanResult(device, ScanRecord.parseFromBytes(record), rssi, System.nanoTime())
                // scans started later find it; running ones whose filters match hear it now
                shadowOf(adapter.bluetoothLeScanner).run {
                    addScanResult(result)
                    // A running scan with no filters hears every result; one with filters hears it
                    // when any filter matches.
                    activeScans.filter { scan -> scan.scanFilters().orEmpty().let { it.isEmpty() || it.any { f -> f.matches(result) } } }
                        .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
                }
                // Callbacks from the older startLeScan API receive the raw record bytes as well.
                shadowOf(adapter).leScanCallbacks.forEach { it.onLeScan(device, rssi, record) }
            }
            "ble gatt" -> services.getOrPut(address!!) { ArrayList() } += BluetoothGattService(uuid(args[3]), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                args.drop(4).forEach { c ->
                    addCharacteristic(BluetoothGattCharacteristic(uuid(c), 0x3E, 0x11).apply {
                        addDescriptor(BluetoothGattDescriptor(uuid("2902"), 0x11))
                    })
                }
            }
            "ble connect" -> gatts(address!!, open = true).forEach { gatt ->
                services[address].orEmpty().forEach { s ->
                    shadowOf(gatt).addDiscoverableService(s)
                    // Notifications are allowed for every characteristic up front, so the app may
                    // turn them on for any of them.
                    s.characteristics.forEach { shadowOf(gatt).allowCharacteristicNotification(it) }
                }
                // Services are registered before the connection is reported, so a discovery the
                // app starts on connect finds them; only clients not yet closed are told.
                shadowOf(gatt).notifyConnection(address)
            }
            "ble disconnect" -> gatts(address!!, open = true).forEach { shadowOf(it).notifyDisconnection(address) }
            "ble value" -> characteristic(address!!, args[3]).value = hex(args[4])
            "ble notify" -> {
                val bytes = hex(args[4])
                val characteristic = characteristic(address!!, args[3])
                // The value is also stored on the characteristic, so a later read returns the
                // notified bytes.
                characteristic.value = bytes
                // Each open client of the device hears the change through its callback, when it
                // registered one.
                gatts(address, open = true).forEach { shadowOf(it).gattCallback?.onCharacteristicChanged(it, characteristic, bytes) }
            }
            "bt found", "bt bonded" -> {
                val device = device(address!!, args[3])
                if (args[1] == "bonded") {
                    // A bonded device joins the adapter's bonded set alongside earlier ones, and
                    // the bond broadcast follows; bt found only broadcasts the discovery with a
                    // fixed RSSI of -60.
                    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
                    shadowOf(adapter).setBondedDevices(adapter.bondedDevices.orEmpty() + device)
                    app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
                } else app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_NAME, args[3]).putExtra(BluetoothDevice.EXTRA_RSSI, (-60).toShort()))
            }
            "bt send", "bt text" -> shadowOf(rfcomm()).inputStreamFeeder.run {
                // bt send takes hex; bt text joins the remaining words with single spaces and
                // turns the two characters backslash and 0 into a NUL byte, so OK\0 gives the
                // bytes O, K, 0. The bytes are fed to the socket's input stream, where the app's
                // reads pick them up.
                write(if (args[1] == "send") hex(args[2]) else args.drop(2).joinToString(" ").replace("\\0", "\u0000").toByteArray())
                flush()
            }
            else -> return false
        }
        return true
    }

    /** Prints what the app wrote to the devices since the last call. */
    fun settle() {
        // Only addresses the console has played are checked for writes.
        services.keys.forEach { address ->
            gatts(address).forEach { gatt ->
                val bytes = shadowOf(gatt).latestWrittenBytes
                // put returns the bytes stored before; the line prints when they differ, including
                // the first write, when nothing was stored yet. The same bytes written twice in a
                // row print once.
                if (bytes != null && !bytes.contentEquals(lastWritten.put(gatt, bytes))) println("ble $address <- ${hex(bytes)}")
            }
        }
        socket?.let { s ->
            val sink = shadowOf(s).outputStreamSink
            // Everything available is read at once, so each call prints all the app wrote since
            // the last one; NUL bytes show as \0, the form bt text accepts.
            if (sink.available() > 0) println("bt <- ${String(ByteArray(sink.available()).also { sink.read(it) }).replace("\u0000", "\\0")}")
        }
    }

    /**
     * Names the device, lets it bond, and makes its address known to services and so to settle.
     */
    private fun device(address: String, name: String) =
        adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setCreatedBond(true) // a device the console plays accepts pairing
            services.getOrPut(address) { ArrayList() }
        }

    /**
     * Takes the first registered service that has the characteristic; firstNotNullOf throws when
     * none has it.
     */
    private fun characteristic(address: String, id: String) =
        services[address].orEmpty().firstNotNullOf { it.getCharacteristic(uuid(id)) }

    /** The app's GATT clients of a device; open: only those it has not closed. */
    private fun gatts(address: String, open: Boolean = false) =
        shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.filter { !open || !shadowOf(it).isClosed }

    /** Robolectric hands every RFCOMM client the same socket (see [ConsoleBluetoothDevice]), so the console holds the app's. */
    private fun rfcomm() = socket ?: adapter.getRemoteDevice("00:00:00:00:00:00")
        .createRfcommSocketToServiceRecord(uuid("1101")).also { socket = it }

    /**
     * A four-character id is expanded with the Bluetooth base UUID, so abcd becomes
     * 0000abcd-0000-1000-8000-00805f9b34fb; any other text must be a full UUID.
     */
    private fun uuid(text: String): UUID =
        UUID.fromString(if (text.length == 4) "0000$text-0000-1000-8000-00805f9b34fb" else text)

    /**
     * Two hex digits per byte: 0AFF gives 0x0A and 0xFF, since toByte wraps 255 to -1; an odd
     * trailing digit becomes a byte of its own.
     */
    private fun hex(text: String) = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /**
     * Uppercase, two digits per byte, no separators: the same form hex(String) reads.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }
}

/** Lets an insecure RFCOMM client get Robolectric's one client socket too, so the console can play it. */
@Implements(BluetoothDevice::class)
class ConsoleBluetoothDevice : ShadowBluetoothDevice() {
    /**
     * Delegates to the secure variant, so either call hands the app the socket the console drives
     * through rfcomm().
     */
    @Implementation
    fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = createRfcommSocketToServiceRecord(uuid)
}

/**
 * A GATT link as Android reports it: while linked its device counts as connected in BluetoothManager (GATT), and its
 * disconnect is reported once (Robolectric's reports it again for each disconnect() the callback makes).
 */
@Implements(BluetoothGatt::class)
class ConsoleBluetoothGatt : ShadowBluetoothGatt() {
    /**
     * The BluetoothGatt this shadow belongs to; its device is what counts as connected.
     */
    @RealObject private lateinit var gatt: BluetoothGatt
    /**
     * True while a disconnect report is running, so a disconnect() made from inside the callback
     * returns at once instead of reporting again.
     */
    private var dropping = false

    /**
     * The link is counted before the callback runs, so the app's callback already finds the device
     * connected in BluetoothManager.
     */
    override fun notifyConnection(remoteAddress: String) {
        count(true)
        super.notifyConnection(remoteAddress)
    }

    override fun notifyDisconnection(remoteAddress: String) {
        // A client that is not connected reports nothing, so repeated disconnects, or a disconnect
        // after the link dropped, stay silent.
        if (dropping || !isConnected) return
        dropping = true
        count(false)
        super.notifyDisconnection(remoteAddress)
        dropping = false
    }

    @Implementation
    override fun disconnect() = notifyDisconnection(gatt.device.address)

    @Implementation
    override fun close() {
        // Closing removes the link even without a disconnect, so a closed client never keeps its
        // device counted.
        count(false)
        super.close()
    }

    /**
     * Rebuilds BluetoothManager's connected GATT list after every change: reset clears it, then
     * each distinct device of a remaining link is added once. With two clients to one device and
     * one of them closed, the other still keeps the device connected.
     */
    private fun count(linked: Boolean) {
        if (linked) links += gatt else links -= gatt
        ShadowBluetoothManager.reset()
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java))
        links.map { it.device }.distinct().forEach { manager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, it) }
    }

    private companion object {
        /**
         * Shared by all GATT shadows, because a device's connected state spans every client linked
         * to it.
         */
        val links = LinkedHashSet<BluetoothGatt>()
    }
}
