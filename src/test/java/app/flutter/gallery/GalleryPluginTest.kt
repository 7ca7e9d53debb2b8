package app.flutter.gallery

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.route.plugin.FlutterHost
import app.route.plugin.Reply
import app.route.plugin.SchemeProbe
import app.scheme2.SchemeResponse
import com.quanovo.gallery.GalleryActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GalleryPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = FlutterHost(app)
    private var asked: String? = null

    private fun pick(permission: Int): Reply {
        SchemeProbe.handle = { asked = it.uri.toString(); it.callback!!.onSuccess(SchemeResponse().put2("result", permission)); true }
        return host.call("gallery", "GalleryPicker")
    }

    /** Starts the GalleryActivity the plugin asked for and answers its picker. */
    private fun answerPicker(code: Int, data: Intent?) {
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val picker = shadowOf(gallery).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", picker.action to picker.type)
        shadowOf(gallery).receiveResult(picker, code, data)
    }

    private fun settle(reply: Reply) {
        repeat(50) { if (reply.value == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
    }

    @Test
    fun grantedPickCopiesTheImageAndAnswersItsPath() {
        val uri = Uri.parse("content://media/image/1")
        shadowOf(app.contentResolver).registerInputStream(uri, "jpeg".byteInputStream())
        val reply = pick(0)
        assertEquals("mnyl://permission/open?params={\"value\":[\"android.permission.READ_EXTERNAL_STORAGE\",\"android.permission.WRITE_EXTERNAL_STORAGE\"]}", asked)
        answerPicker(Activity.RESULT_OK, Intent().setData(uri))
        settle(reply)
        assertEquals("jpeg", File(reply.value as String).readText())
    }

    @Test
    fun deniedOrCancelledAnswersNull() {
        val denied = pick(-1)
        assertEquals("存储卡被禁止访问", ShadowToast.getTextOfLatestToast())
        assertEquals(true to null, denied.answered to denied.value)
        val cancelled = pick(0)
        answerPicker(Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true to null, cancelled.answered to cancelled.value)
    }
}
