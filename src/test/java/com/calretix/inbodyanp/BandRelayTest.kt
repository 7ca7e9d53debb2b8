/*
 * Checks how phone events are relayed to an InBody band: posted notifications, received SMS
 * messages and incoming calls each become writes to the band's new-alert characteristic. The
 * notification listener and telephony broadcasts are driven directly. Then the band is simulated,
 * first by being heard in LE scans and then by accepting the GATT connection it is offered,
 * through heard(), idle() and accept(). Every value written to the alert characteristic is
 * recorded in alerts, so assertions see the relayed bytes in order. BleManager.getInstance() is
 * shared state: its state and IB_ANP_Notification.pendingType are read after the relay steps.
 */
package com.calretix.inbodyanp

import android.Manifest
import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.telephony.TelephonyManager
import android.text.SpannableString
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.AppTestRunner
import app.ble.BleManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AppTestRunner::class)
class BandRelayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val alerts = mutableListOf<String>()

    /**
     * Scanning and connecting are only possible once these permissions are granted and the adapter
     * reports itself enabled, so this is done before any test runs.
     */
    init {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * With 0 it runs only the main-looper tasks due now. A larger value advances the clock, which
     * the scan windows of 3000 ms need.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Every band gets the same name, so only address and signal strength set them apart.
     */
    private fun band(address: String) = adapter.getRemoteDevice(address).also { shadowOf(it).setName("InBodyBand2") }
    /**
     * Delivers every band, with its RSSI, to each registered legacy LE scan callback. The scan
     * record is 62 blank bytes.
     */
    private fun heard(vararg bands: Pair<BluetoothDevice, Int>) =
        shadowOf(adapter).leScanCallbacks.toList().forEach { cb -> bands.forEach { cb.onLeScan(it.first, it.second, ByteArray(62)) } }

    /** The band takes the link it is offered and keeps the alerts written to it. */
    private fun accept(band: BluetoothDevice) {
        // The overridden setValue logs every written value in hex, so alerts keeps each write in
        // the order it happened.
        val alert = object : BluetoothGattCharacteristic(BleManager.NEW_ALERT, PROPERTY_WRITE, PERMISSION_WRITE) {
            override fun setValue(value: ByteArray?) = super.setValue(value).also { alerts += value!!.joinToString(" ") { "%02X".format(it) } }
        }
        val service = BluetoothGattService(BleManager.ALERT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(alert) }
        // last() picks the newest link, because the same band may be connected more than once
        // within a test.
        val gatt = shadowOf(band).bluetoothGatts.last()
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).notifyConnection(band.address)
        // Idling several times lets callbacks that post further work finish before alerts are
        // checked.
        repeat(4) { idle() }
    }

    /**
     * Hex of the string's bytes in the default charset, which is how alert text is compared.
     */
    private fun text(s: String) = s.toByteArray().joinToString(" ") { "%02X".format(it) }

    /**
     * A notification with id 1 and no tag that carries only a title and text extra, for either of
     * which the test may pass null or styled text.
     */
    private fun posted(pkg: String, title: CharSequence?, text: CharSequence) = StatusBarNotification(pkg, pkg, 1, null, 0, Process.myPid(), 0,
        Notification().apply { extras.putCharSequence(Notification.EXTRA_TITLE, title); extras.putCharSequence(Notification.EXTRA_TEXT, text) },
        Process.myUserHandle(), 0)

    @Test
    fun notificationGoesToTheNearestBandAsANewAlert() {
        val local = mutableListOf<String?>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { local += i.getStringExtra("title") }
        }, IntentFilter("Msg"))
        val listener = Robolectric.buildService(IB_ANP_Notification::class.java).create().get()
        // a messaging app posts its title and text as styled text
        listener.onNotificationPosted(posted("com.whatsapp", SpannableString("Bob"), SpannableString("hi")))
        idle()
        // The title also goes out locally as a "Msg" broadcast, with the styled text turned into a
        // plain string.
        assertEquals(listOf("Bob"), local)

        // two bands in range: the window narrows until only the near one is heard
        val near = band("00:11:22:33:44:01")
        val far = band("00:11:22:33:44:02")
        // Two rounds 3000 ms apart, with the near band at -50 and the far band at -99. Only the
        // near band gets a GATT.
        heard(near to -50, far to -99)
        idle(3000)
        heard(near to -50, far to -99)
        idle(3000)
        assertEquals(0, shadowOf(far).bluetoothGatts.size)
        accept(near)
        // After two header bytes, the alert carries the title and the text joined by ": ".
        assertEquals(listOf("09 01 " + text("Bob: hi")), alerts)
        // Once the write is done, the manager's state returns to 0.
        assertEquals(0, BleManager.getInstance().state)
    }

    @Test
    fun smsAndIncomingCallGoToTheBand() {
        // Sends a global broadcast and idles so its receiver has run before the next step.
        val receive = { action: String, extras: Intent.() -> Unit -> app.sendBroadcast(Intent(action).apply(extras)); idle() }
        // an SMS from 13800138000 reading "hi" (GSM 7-bit)
        val pdu = "00040B813108108300F000004210200000002302E834".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        receive("android.provider.Telephony.SMS_RECEIVED") { putExtra("pdus", arrayOf<Any>(pdu)); putExtra("format", "3gpp") }
        val phoneState = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Captured after the SMS broadcast, so the later phone-state broadcast can be compared
        // with it.
        val callListener = phoneState.listener
        val phone = band("00:11:22:33:44:03")
        heard(phone to -40)
        idle(3000)
        // With only one band heard, a single scan round is enough before it accepts.
        accept(phone)

        receive(TelephonyManager.ACTION_PHONE_STATE_CHANGED) {}
        // the call listener of the first broadcast is kept, not joined by another
        assertSame(callListener, phoneState.listener)
        // The ringing call carries the caller's number, which becomes the second alert.
        phoneState.setCallState(TelephonyManager.CALL_STATE_RINGING, "13800138000")
        heard(phone to -40)
        idle(3000)
        accept(phone)
        // An SMS is relayed as "sender: body" and a call as the number alone, each behind its own
        // header bytes.
        assertEquals(listOf("05 01 " + text("13800138000: hi"), "03 01 " + text("13800138000")), alerts)
    }

    @Test
    fun packageAndMaskDecideWhatIsRelayed() {
        // 0xFFFF and 32.inv() is 0xFFDF: every low bit set except the one worth 32.
        app.getSharedPreferences("IB_ANP", Context.MODE_PRIVATE).edit().putInt("notification_mask", 0xFFFF and 32.inv()).commit()
        val listener = Robolectric.buildService(IB_ANP_Notification::class.java).create().get()
        // Returns pendingType right after the post. If that post left the manager scanning, it
        // calls startScan(true) and idles before the next package is tried.
        val relayed = { pkg: String, title: String? ->
            listener.onNotificationPosted(posted(pkg, title, "x"))
            IB_ANP_Notification.pendingType.also { if (BleManager.getInstance().state == BleManager.STATE_SCANNING) BleManager.getInstance().startScan(true); idle() }
        }
        // One result per package, in order. The two zeros are posts that set no alert type, and
        // 32768, 1024 and 1 are the types set for the other three.
        assertEquals(listOf(0, 0, 32768, 1024, 1),
            listOf("com.whatsapp" to "Bob", "com.kakao.talk" to "", "com.inbody.mail" to "A", "com.outlook" to "B", "org.calendar" to "C")
                .map { relayed(it.first, it.second) })
    }
}
