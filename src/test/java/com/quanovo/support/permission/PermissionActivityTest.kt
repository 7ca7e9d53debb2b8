/*
 * Checks PermissionActivity, which requests runtime permissions and may show a guide dialog before
 * the system request and a suggest dialog after a denial. Whether a permission group was accepted
 * before is stored in PermissionPrefs, and that, together with the rationale flag, decides whether
 * the guide dialog is shown. open() registers the result callback, starts the activity through
 * PermissionActivity.start, and builds the activity from the recorded intent. The callback is
 * therefore in place before any answer, and denied gathers one list per denial.
 */
package com.quanovo.support.permission

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.startup.InitializationProvider
import app.permission.GuidePermissionDialog
import app.permission.PermissionCallback
import app.permission.PermissionPrefs
import app.permission.PermissionUtils
import app.permission.SuggestPermissionDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import app.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class PermissionActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val denied = mutableListOf<List<String>>()

    private fun open(vararg perms: String, suggest: Boolean = false): PermissionActivity {
        PermissionActivity.setResultCallback(object : PermissionCallback {
            override fun onGranted(pmSuccess: Array<String>) {}
            override fun onDenied(pmFail: Array<String>) { denied += pmFail.toList() }
        })
        // The suggest flag decides whether a denial leads to the suggest dialog.
        PermissionActivity.start(app, PermissionOptions().apply { permissions = arrayOf(*perms) }, false, suggest)
        return Robolectric.buildActivity(PermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    private fun click(dialog: android.app.Dialog, id: Int) = dialog.findViewById<View>(id).performClick()

    @Test
    fun guideDialogOnlyWhenGroupNeverAcceptedOrRationaleDue() {
        // Both groups are marked as accepted, so no guide dialog is expected and the system
        // request goes out directly.
        PermissionPrefs.saveGroupPermission(app, PermissionUtils.GROUP_CAMERA, true)
        PermissionPrefs.saveGroupPermission(app, PermissionUtils.GROUP_MICROPHONE, true)
        val direct = open(CAMERA, RECORD_AUDIO)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        // 0x1001 is the request code, which the second test reuses to answer the request.
        assertEquals(0x1001, shadowOf(direct).lastRequestedPermission.requestCode)

        // With a rationale due for the microphone, the guide dialog appears despite the stored
        // acceptance.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true)
        open(CAMERA, RECORD_AUDIO)
        val dialog = ShadowDialog.getLatestDialog() as GuidePermissionDialog
        assertEquals("需要以下权限", dialog.titleView.text)
        // With two permissions, the subtitle and the third item are hidden and the second item
        // names the microphone.
        assertEquals(View.GONE, dialog.subtitleView.visibility)
        assertEquals("使用麦克风", dialog.item2Title.text)
        assertEquals(View.GONE, dialog.item3Layout.visibility)
    }

    @Test
    fun failDialogOffersSettingsOrThinkMore() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        open(CAMERA, RECORD_AUDIO, READ_CONTACTS, suggest = true)
        // Cancelling the guide dialog counts as a denial of all three and leads to the suggest
        // dialog.
        click(ShadowDialog.getLatestDialog(), R.id.perm_dialog_btn_cancel)
        val fail = ShadowDialog.getLatestDialog() as SuggestPermissionDialog
        assertEquals("权限未开启", fail.titleView.text)
        // The subtitle names every denied group, camera, microphone and contacts, in request
        // order.
        assertEquals("医生健康需要相机、麦克风和通讯录权限才能正常使用，请在设置中为医生健康开启。", fail.subtitleView.text)
        assertEquals("使用相机", fail.item1Title.text)
        // Confirming opens the system's app details settings for this package.
        click(fail, R.id.perm_dialog_btn_confirm)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals(Uri.parse("package:" + app.packageName), settings.data)

        val activity = open(CAMERA, suggest = true)
        click(ShadowDialog.getLatestDialog(), R.id.perm_dialog_btn_confirm)
        // -1 is PackageManager.PERMISSION_DENIED, so camera is refused at the system prompt.
        activity.onRequestPermissionsResult(0x1001, arrayOf(CAMERA), intArrayOf(-1))
        click(ShadowDialog.getLatestDialog() as SuggestPermissionDialog, R.id.perm_dialog_btn_cancel)
        // Cancelling the suggest dialog records the camera group as not accepted and finishes the
        // activity.
        assertFalse(PermissionPrefs.getGroupPermission(app, PermissionUtils.GROUP_CAMERA))
        assertTrue(activity.isFinishing)
        // One denied list per open, in the order of the requested permissions.
        assertEquals(listOf(listOf(CAMERA, RECORD_AUDIO, READ_CONTACTS), listOf(CAMERA)), denied)
    }
}
