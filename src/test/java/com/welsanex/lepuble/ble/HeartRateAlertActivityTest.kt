/*
 * Checks the heart-rate alert screen end to end. An explicit intent is launched from the
 * application and resolved through the package manager, which proves the activity is declared. The
 * activity is then built and set up, and tapping "got it" must call the static close listener once
 * and finish the activity.
 */
package com.welsanex.lepuble.ble

import android.content.Intent
import android.widget.TextView
import app.AppTestRunner
import com.quanovo.lepu.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class HeartRateAlertActivityTest {
    @Test
    fun gotItClosesTheAlertAndTellsItsListener() {
        val app = RuntimeEnvironment.getApplication()
        var closed = 0
        // Set before launch so the created activity sees it; counting calls catches a double
        // notification as well as a missing one.
        HeartRateAlertActivity.closeListener = HeartRateAlertActivity.CloseListener { closed++ }
        app.startActivity(Intent(app, HeartRateAlertActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(HeartRateAlertActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val activity = Robolectric.buildActivity(HeartRateAlertActivity::class.java, intent).setup().get()
        val gotIt = activity.findViewById<TextView>(R.id.got_it)
        assertEquals("知道了", gotIt.text.toString())
        gotIt.performClick()
        assertEquals(1, closed)
        assertTrue(activity.isFinishing)
    }
}
