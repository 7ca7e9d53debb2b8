/*
 * Checks push start-up and opened notifications. The first test calls initialize twice on the
 * app's push manager, imported as AppManager. It expects a single registration broadcast carrying
 * the id that this package's PushManager then returns. The other tests deliver an
 * opened-notification broadcast through open, which runs the started CPushActivity until it pauses
 * and finishes. They then check where the payload's redirectUrl leads.
 */
package app.push

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.push2.PushManager as AppManager
import app.scheme2.SchemeDispatcher
import app.scheme2.SchemeManager
import app.scheme2.SchemeRequest
import cn.jpush.android.service.JPushMessageReceiver
import com.quanovo.push.CPushActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import app.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(AppTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun consentStartsPushOnceAndGivesTheRegistrationId() {
        // Before initialize there is no registration id, so the empty string comes back.
        assertEquals("", PushManager.instance.getRegistrationId(app))
        AppManager.instance.initialize()
        AppManager.instance.initialize()
        // Counting registration broadcasts shows that the second initialize starts nothing new.
        val registered = shadowOf(app).broadcastIntents.filter { it.action == JPushMessageReceiver.ACTION }
        assertEquals(1, registered.size)
        val id = PushManager.instance.getRegistrationId(app)
        assertTrue(id.isNotEmpty())
        assertEquals(id, registered[0].getStringExtra(JPushMessageReceiver.EXTRA_REGISTRATION_ID))
    }

    /** Delivers an opened push to the app's receiver and runs the screen it starts, up to its pause. */
    private fun open(extras: String): Intent {
        app.sendBroadcast(Intent(JPushMessageReceiver.ACTION).addCategory(app.packageName).setPackage(app.packageName)
            .putExtra(JPushMessageReceiver.EXTRA_EVENT, JPushMessageReceiver.EVENT_NOTIFICATION_OPENED)
            .putExtra(JPushMessageReceiver.EXTRA_MSG_ID, "7").putExtra(JPushMessageReceiver.EXTRA_EXTRAS, extras))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(CPushActivity::class.java.name, started.component!!.className)
        // By its pause the push screen must be finishing, having passed the payload on.
        assertTrue(Robolectric.buildActivity(CPushActivity::class.java, started).setup().pause().get().isFinishing)
        return started
    }

    @Test
    fun openedPushWithRedirectUrlGoesThroughTheSchemeRouterAndIsReported() {
        val routed = mutableListOf<Uri?>()
        // This dispatcher claims the "pushtest" scheme and records every uri it is handed.
        SchemeManager.instance.addDispatchers(object : SchemeDispatcher {
            override fun expectedScheme() = "pushtest"
            override fun handle(request: SchemeRequest) = routed.add(request.uri)
        })
        val opened = open("""{"redirectUrl":"pushtest://page/a?x=1"}""")
        // the screen gets the payload as JSON, as the vendor channels' intent data carries it
        assertEquals("""{"n_extras":{"redirectUrl":"pushtest:\/\/page\/a?x=1"},"msg_id":"7"}""", opened.getStringExtra("JMessageExtra"))
        assertEquals(listOf(Uri.parse("pushtest://page/a?x=1")), routed)
        // Routing through the scheme router starts no further activity.
        assertNull(shadowOf(app).nextStartedActivity)
        // The open is logged under the tag JIGUANG with message id 7.
        assertTrue(ShadowLog.getLogsForTag("JIGUANG").any { it.msg.endsWith("msgId=7 whichPushSDK=0") })
    }

    @Test
    fun openedPushWithoutRedirectUrlOpensMainActivity() {
        open("""{"page":"home"}""")
        // Without a redirectUrl, the app's main activity is started.
        assertEquals(ComponentName("com.quanovo.ble", "com.quanovo.ysjk.MainActivity"), shadowOf(app).nextStartedActivity.component)
    }
}
