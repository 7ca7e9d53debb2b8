/*
 * Checks how GlucoseBleService decodes glucose measurements and record-count replies, how it asks
 * for new records on auto download, and how it retries a failed link. The service is built with
 * Robolectric, and the test then sets its gatt, racpChar, serialNumber, bluetoothAdapter and scan
 * callback directly. These fields must be assigned before the callbacks that read them are fired.
 * Notifications bypass any real radio: changed() hands bytes straight to the service's
 * gattCallback, so each step sees only the service state left by the previous ones.
 */
package com.albemex.standard.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import app.AppTestRunner
import app.bluetooth.MeterPlay
import meter.ble.glucose.common.BleUtils2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import java.text.SimpleDateFormat

@RunWith(AppTestRunner::class)
class GlucoseBleServiceTest {
    private val service = Robolectric.buildService(GlucoseBleService::class.java).create().get()

    /**
     * Builds a fresh notify characteristic with the 16-bit UUID and passes the same bytes as its
     * value and as the callback's value argument, so the code sees the same data whichever one it
     * reads.
     */
    private fun changed(uuid: Int, bytes: String) {
        val c = BluetoothGattCharacteristic(MeterPlay.uuid(uuid), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        c.value = MeterPlay.hex(bytes)
        service.gattCallback.onCharacteristicChanged(service.gatt, c, c.value)
    }

    @Test
    fun measurementsAndCountRepliesAreDecoded() {
        MeterPlay.bluetoothOn()
        service.gatt = ShadowBluetoothGatt.newInstance(MeterPlay.device("F0:0A:11:22:33:44", "Meter"))
        // Only the UUID matters here, because the test reads back the value written into this
        // object rather than a real write.
        service.racpChar = BluetoothGattCharacteristic(MeterPlay.uuid(0x2A52), 0, 0)
        // time offset +30 min, control solution, sensor status 0x40, context to follow
        changed(0x2A18, "1B 05 00 E8 07 01 02 03 04 05 1E 00 64 B0 A1 40 00")
        // no offset, whole blood, result too low
        changed(0x2A18, "0A 06 00 E8 07 01 02 03 04 05 38 00 11 20 00")
        // Parsed in the default time zone and divided down to seconds, which is the unit the
        // records use.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05")!!.time / 1000
        // Records are kept by sequence number, so the two measurements are fetched as entries 5
        // and 6.
        val records = GlucoseBleService.getRecords()
        // Every field is widened to Long so int and long fields compare alike. The first timestamp
        // is time + 1800 because its 30-minute offset is 30 × 60 seconds.
        assertEquals(listOf(listOf(5L, time + 1800, 30L, 100L, 1L, -1L, 0L), listOf(6L, time, 0L, 56L, 0L, 1L, 1L)),
            listOf(records[5], records[6]).map { listOf(it.sequenceNumber, it.timestamp, it.timeOffset, it.glucoseValue, it.controlFlag, it.sensorStatus, it.contextFlag).map { v -> v.toLong() } })

        changed(0x2A52, "05 00 0A 00")
        // The record total reaches listeners as a string extra of a broadcast, not as a number.
        assertEquals("10", shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
            .single { it.action == "air.SmartLog.android.ble.INTENT_BLE_TOTAL_DOWNLOAD_COUNT" }.getStringExtra("com.albemex.standard.ble.BLE_EXTRA_DATA"))

        // auto download from a meter without a time characteristic: the records after the last one read are asked for
        val app = RuntimeEnvironment.getApplication()
        // With auto download switched on, the same count reply must now also make the service
        // write a request.
        BleUtils2.putBoolean(app, "com.albemex.standard.ble.IS_AUTO_DOWNLOAD", true)
        service.serialNumber = "SN1"
        // Routes the shadow GATT's writes through the service's own callback.
        shadowOf(service.gatt).setGattCallback(service.gattCallback)
        // The last sequence read is stored per serial number, so it must match the serialNumber
        // set above.
        BleUtils2.saveLastSequence(app, "SN1", 6)
        changed(0x2A52, "05 00 0A 00")
        // The bytes written into racpChar are formatted in the same spaced hex style as the
        // inputs.
        assertEquals("01 03 01 07 00", service.racpChar.value.joinToString(" ") { "%02X".format(it) })
    }

    @Test
    fun aLinkThatFailsIsTriedAgainOnTheNextAdvertisement() {
        MeterPlay.bluetoothOn()
        service.bluetoothAdapter = MeterPlay.adapter
        // Must run before scanCallback is used.
        service.createScanCallback()
        val meter = MeterPlay.device("F0:0A:11:22:33:44", "Meter").also { shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED) }
        // Each call delivers one scan result for the bonded meter, with these bytes as its
        // advertisement data.
        val seen = { service.scanCallback.onScanResult(1, MeterPlay.advertise(meter, MeterPlay.hex("03 03 08 18"))) }
        seen()
        // single() checks that the first sighting opens exactly one GATT.
        val gatt = shadowOf(meter).bluetoothGatts.single()
        // the common GATT error 133
        service.gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
        seen()
        // The check is on the GATT object from the first sighting, so the second advertisement has
        // reconnected that same object.
        assertTrue(shadowOf(gatt).isConnected)
    }
}
