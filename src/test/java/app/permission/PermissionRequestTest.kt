/*
 * Checks PermissionRequester's flow for the two location permissions. It starts PermissionActivity
 * as a new task, and that activity shows a guide dialog; confirming leads to the system prompt.
 * The prompt's result calls the granted or denied callback once and finishes the activity. request
 * returns the built activity and guide reads the latest dialog, so each guide call belongs to the
 * request made just before it; answers collects the callbacks in order.
 */
package app.permission

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.quanovo.support.permission.PermissionActivity
import com.quanovo.support.permission.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import app.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class PermissionRequestTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val perms = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
    private val answers = mutableListOf<String>()

    /** Asks through PermissionRequester and opens the PermissionActivity it starts. */
    private fun request(): PermissionActivity {
        // false means the request could not be answered at once, so an activity was started.
        assertFalse(PermissionRequester.requestPermissions(app, perms, { answers += "granted" }, { answers += "denied" }))
        val intent = shadowOf(app).nextStartedActivity
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        return Robolectric.buildActivity(PermissionActivity::class.java, intent).setup().get()
    }

    private fun guide() = ShadowDialog.getLatestDialog() as GuidePermissionDialog

    @Test
    fun guideDialogThenPromptThenGranted() {
        val activity = request()
        val dialog = guide()
        assertEquals("需要位置权限", dialog.titleView.text)
        assertEquals(app.getString(R.string.support_perm_desc_gps), dialog.subtitleView.text)
        assertEquals(View.GONE, dialog.item1Layout.visibility)
        dialog.findViewById<View>(R.id.perm_dialog_btn_confirm).performClick()
        // Confirming the guide records the location group in PermissionPrefs.
        assertTrue(PermissionPrefs.getGroupPermission(app, PermissionUtils.GROUP_LOCATION))
        val prompt = shadowOf(activity).lastRequestedPermission
        assertEquals(0x1001, prompt.requestCode)
        assertEquals(perms.toList(), prompt.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*perms)
        // The result is delivered by hand, with 0 meaning granted in each slot; the grant just
        // above makes the app's real permission state match it.
        activity.onRequestPermissionsResult(0x1001, perms, intArrayOf(0, 0))
        assertEquals(listOf("granted"), answers)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancelBackOrPromptRefusalDenies() {
        request()
        guide().findViewById<TextView>(R.id.perm_dialog_btn_cancel).performClick()
        request()
        guide().onBackPressed()
        val activity = request()
        guide().findViewById<View>(R.id.perm_dialog_btn_confirm).performClick()
        // -1 in both slots is a refusal, after which deniedPermissions lists both permissions.
        activity.onRequestPermissionsResult(0x1001, perms, intArrayOf(-1, -1))
        // Cancel, back and prompt refusal each call the denied callback exactly once.
        assertEquals(listOf("denied", "denied", "denied"), answers)
        assertTrue(activity.isFinishing)
        assertEquals(perms.toList(), activity.deniedPermissions)
    }

    @Test
    fun alreadyGrantedAnswersAtOnce() {
        shadowOf(app).grantPermissions(*perms)
        // true means the answer came at once: granted runs synchronously, a null denied callback
        // is accepted and no activity is started.
        assertTrue(PermissionRequester.requestPermissions(app, perms, { answers += "granted" }, null))
        assertEquals(listOf("granted"), answers)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
