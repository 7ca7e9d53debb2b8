/*
 * Checks that the app tells Dart on the "_ble_common" channel when it enters the foreground, with
 * the first started activity, and when it enters the background, once the last activity stops. It
 * also checks that ActivityTracker still reports b as the current activity after both have
 * stopped.
 */
package app.privacy

import android.app.Activity
import app.route.plugin.FlutterHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import app.AppTestRunner

@RunWith(AppTestRunner::class)
class LifecycleTrackerTest {
    private val host = FlutterHost()

    @Test
    fun foregroundOnFirstStartBackgroundOnLastStop() {
        val a = Robolectric.buildActivity(Activity::class.java).setup()
        val b = Robolectric.buildActivity(Activity::class.java).setup()
        a.pause().stop()
        b.pause().stop()
        assertEquals(listOf("enter_foreground", "enter_background"), host.calls.filter { it.channel == "_ble_common" }.map { it.method })
        assertEquals(b.get(), ActivityTracker.getCurrentActivity())
    }
}
