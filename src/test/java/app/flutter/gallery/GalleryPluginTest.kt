/*
 * Drives the gallery plugin's picker call through the test Flutter host and checks what reaches
 * Dart. A call goes out through pick, and the plugin starts an activity from the application
 * context. answerPicker builds that activity and feeds the picker's result back into it, and
 * settle then waits for the reply. Storage permissions decide whether the picker is reached at
 * all: without them the permission screen comes first, and refusing its guide dialog ends the
 * call.
 */
package app.flutter.gallery

import android.Manifest
import android.app.Activity
import android.view.View
import com.quanovo.support.permission.PermissionActivity
import com.quanovo.support.permission.R
import org.robolectric.shadows.ShadowDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.route.plugin.FlutterHost
import app.route.plugin.Reply
import com.quanovo.gallery.GalleryActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import app.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AppTestRunner::class)
class GalleryPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = FlutterHost()
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun pick(): Reply = host.call("gallery", "GalleryPicker")

    /** Starts the GalleryActivity the plugin asked for and answers its picker. */
    private fun answerPicker(code: Int, data: Intent?) {
        // The activity is built from the intent the plugin started, so this fails at once if the
        // plugin started nothing.
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val picker = shadowOf(gallery).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", picker.action to picker.type)
        shadowOf(gallery).receiveResult(picker, code, data)
    }

    private fun settle(reply: Reply) {
        // Waits in real time as well as idling the main looper, for at most 50 rounds of 20 ms,
        // about one second, and stops as soon as the reply holds a value; a reply still null
        // afterwards is left for the caller's assertion.
        repeat(50) { if (reply.value == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
    }

    @Test
    fun grantedPickCopiesTheImageAndAnswersItsPath() {
        val uri = Uri.parse("content://media/image/1")
        // Serves the text "jpeg" as this uri's content, so the copied file can be compared with
        // that same text.
        shadowOf(app.contentResolver).registerInputStream(uri, "jpeg".byteInputStream())
        shadowOf(app).grantPermissions(*storage)
        val reply = pick()
        answerPicker(Activity.RESULT_OK, Intent().setData(uri))
        settle(reply)
        assertEquals("jpeg", File(reply.value as String).readText())
    }

    @Test
    fun deniedOrCancelledAnswersNull() {
        val denied = pick()
        // the permission route asks through the permission screen: its guide dialog is refused
        Robolectric.buildActivity(PermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.perm_dialog_btn_cancel).performClick()
        assertEquals("存储卡被禁止访问", ShadowToast.getTextOfLatestToast())
        // answered separates a null answer from no answer at all, so a denial must still reply.
        assertEquals(true to null, denied.answered to denied.value)
        shadowOf(app).grantPermissions(*storage)
        val cancelled = pick()
        answerPicker(Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true to null, cancelled.answered to cancelled.value)
    }
}
