/*
 * Checks the permission and location routes end to end. A Route sends an mnyl URL, the router
 * starts PermissionActivity, and the test builds that activity from the started intent. It then
 * clicks the activity's guide dialog, feeds it a permission result and reads what the route's
 * callback recorded. A grant answers result 0, refusing the guide answers -1, and check answers a
 * boolean taken from the current grant state.
 */
package app.router

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.view.View
import app.AppTestRunner
import com.quanovo.support.permission.PermissionActivity
import com.quanovo.support.permission.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class PermissionRouteTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Puts the permissions into params as a JSON string array, so open() with no arguments sends
     * "value":[] and tests the empty-list case.
     */
    private fun open(vararg perms: String) =
        Route("mnyl://permission/open?params={\"value\":[${perms.joinToString(",") { "\"$it\"" }}]}")

    /** The prompt the route started: its guide dialog answered with [button]. */
    private fun prompt(button: Int): PermissionActivity {
        // nextStartedActivity removes the intent it returns from Robolectric's queue, so the
        // prompt must be built from the start the route just made.
        val activity = Robolectric.buildActivity(PermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
        return activity
    }

    @Test
    fun openAsksThenAnswersZeroWhenGranted_minusOneWhenDenied_emptyListAnswersOnce() {
        val asked = open(CAMERA)
        val activity = prompt(R.id.perm_dialog_btn_confirm)
        // The grant is set before the result is delivered, so the activity sees CAMERA as granted
        // when it answers.
        shadowOf(app).grantPermissions(CAMERA)
        activity.onRequestPermissionsResult(0x1001, arrayOf(CAMERA), intArrayOf(0))
        assertEquals(listOf(mapOf("result" to 0)), asked.answers)
        // Once CAMERA is granted, a second open answers 0 right away, without a prompt being
        // driven here.
        assertEquals(listOf(mapOf("result" to 0)), open(CAMERA).answers)

        val refused = open(RECORD_AUDIO)
        prompt(R.id.perm_dialog_btn_cancel)
        // Cancelling the guide dialog alone answers -1; no permission result is ever delivered to
        // the activity.
        assertEquals(listOf(mapOf("result" to -1)), refused.answers)
        assertEquals(listOf(mapOf("result" to 0)), open().answers)
    }

    @Test
    fun checkAnswersTheState_locationOpenAsksForCoarseAndFine() {
        val check = """mnyl://permission/check?params={"value":["$CAMERA"]}"""
        assertEquals(listOf(mapOf("result" to false)), Route(check).answers)
        shadowOf(app).grantPermissions(CAMERA)
        assertEquals(listOf(mapOf("result" to true)), Route(check).answers)

        val location = Route("mnyl://location/open")
        val activity = prompt(R.id.perm_dialog_btn_confirm)
        val perms = arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        // Location open asks for coarse and fine together, in that order, in one request.
        assertEquals(perms.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*perms)
        activity.onRequestPermissionsResult(0x1001, perms, intArrayOf(0, 0))
        assertEquals(listOf(mapOf("result" to 0)), location.answers)
    }
}
