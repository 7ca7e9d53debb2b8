/*
 * Tests BaseUtilPlugin through FlutterHost, which sends method calls on the base_util channel and
 * returns their replies. It covers the device location queries and a reattach after a
 * configuration change. It also covers aesEncrypt, which calls into Dart and hands the reply to a
 * Kotlin callback.
 */
package base.util

import android.app.Activity
import android.content.ContextWrapper
import android.location.LocationManager
import android.provider.Settings
import app.route.plugin.FlutterHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import app.AppTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class BaseUtilPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = FlutterHost()

    @Test
    fun locationCallsAnswerFromTheDevice() {
        // With location off, LOCATION_ENABLE answers false, and GO_LOCATION_SETTINGS then starts
        // the system location settings screen.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        assertEquals(false, host.call("base_util", "LOCATION_ENABLE").value)
        host.call("base_util", "GO_LOCATION_SETTINGS")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // The version string comes from the platform the runner emulates.
        assertEquals("Android 15", host.call("base_util", "getPlatformVersion").value)
    }

    @Test
    fun openDialogAnswersDartAndOpensOnTheActivityTheEngineIsAttachedToNow() {
        val before = Robolectric.buildActivity(Activity::class.java).setup()
        host.engine.attachToActivity(before.get())
        val plugin = host.engine.plugins.get(BaseUtilPlugin::class.java) as BaseUtilPlugin
        // a rotation: the activity is made again and the plugin follows it
        plugin.onDetachedFromActivityForConfigChanges()
        // The old activity is destroyed before the reattach, so the dialog's base context must be
        // the new activity.
        before.pause().stop().destroy()
        val after = Robolectric.buildActivity(Activity::class.java).setup().get()
        plugin.onReattachedToActivityForConfigChanges { after }
        assertEquals(true, host.call("base_util", "openDialog").value)
        assertSame(after, (ShadowDialog.getLatestDialog().context as ContextWrapper).baseContext)
    }

    @Test
    fun aesEncryptReachesDart() {
        // The Dart side encrypts only "ok" and answers every other input with an error.
        host.answer = {
            if ((it.args as Map<*, *>)["input"] == "ok") it.result?.success("ENC") else it.result?.error("1", null, null)
        }
        val got = mutableListOf<String>()
        BaseUtilPlugin.aesEncrypt("ok") { got += it }
        BaseUtilPlugin.aesEncrypt("bad") { got += it }
        // An error reply reaches the callback as an empty string.
        assertEquals(listOf("ENC", ""), got)
    }
}
