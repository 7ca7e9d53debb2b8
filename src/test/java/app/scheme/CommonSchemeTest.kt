/*
 * Covers the common host. openDialog shows DataSubmitDialog, audio drives the player held by
 * AudioPlayerManager, and save forwards data to Dart or to Flutter's shared preferences. Audio
 * results arrive through MediaPlayer callbacks posted to the main looper, so the test advances
 * that looper with idle before reading answers. ShadowMediaPlayer supplies each source's duration
 * through its media info provider.
 */
package app.scheme

import android.app.Activity
import android.content.Context
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import androidx.startup.InitializationProvider
import app.AppTestRunner
import app.flutter.audio.AudioPlayerManager
import app.flutter.audio.DataSubmitDialog
import app.flutter.audio.R
import app.route.plugin.FlutterHost
import app.router.Route
import app.scheme2.SchemeManager
import com.quanovo.ysjk.CRouteFlutterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import java.time.Duration

@RunWith(AppTestRunner::class)
class CommonSchemeTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Path and type go into params.data as plain JSON strings, inserted without escaping.
     */
    private fun audio(type: String, path: String) = Route("""mnyl://common/audio?params={"data":{"path":"$path","type":"$type"}}""")
    /**
     * Read fresh on each use, so it shows the player the manager holds now, or null once one is
     * dropped.
     */
    private val player get() = AudioPlayerManager.getInstance().player
    /**
     * With the default of 0 it runs only the tasks that are already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun openDialogShowsTheSubmitDialogWhoseButtonOpensTheFlutterSubmitPage() {
        // Gives the dialog a resumed activity to show on.
        Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(SchemeManager.instance.processUrl("mnyl://common/openDialog"))
        val dialog = ShadowDialog.getLatestDialog() as DataSubmitDialog
        dialog.findViewById<View>(R.id.tv_from_ok).performClick()
        assertFalse(dialog.isShowing)
        val page = shadowOf(app).nextStartedActivity
        assertEquals(CRouteFlutterActivity::class.java.name, page.component!!.className)
        assertEquals("common_data_submit_page", page.getStringExtra("routeName"))
    }

    @Test
    fun audioPlaysToTheEnd_pauseThenPlayResumesTheSamePlayer_stopAnswers() {
        // Every source reports 1000 ms, so idle(2000) runs past the end and the play request
        // answers true when playback completes.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(1000, 0) }
        val url = "https://h5.example/a.mp3"
        val played = audio("play", url)
        idle(2000)
        assertEquals(listOf(mapOf("result" to true)), played.answers)

        // Runs once with a local name and once with the URL already played, so both kinds of
        // source must resume.
        for (path in listOf("clip.mp3", url)) {
            // 100 ms leaves the 1000 ms clip mid-play when the pause arrives.
            audio("play", path); idle(100)
            val first = player
            assertEquals(listOf(mapOf("result" to true)), audio("pause", path).answers)
            audio("play", path); idle()
            // Pause then play must keep the same player instance; the message names the path of
            // the round that failed.
            assertSame(path, first, player)
            assertTrue(player.isPlaying)
        }
        assertEquals(listOf(mapOf("result" to true)), audio("stop", url).answers)
        // A second stop answers false, since nothing is left to stop.
        assertEquals(listOf(mapOf("result" to false)), audio("stop", url).answers)
    }

    @Test
    fun audioThatCannotBeOpenedOrFailsToPlayAnswersFalseAndDropsItsPlayer() {
        // No media info provider is set yet, so this source cannot be opened; it answers false at
        // once and no player is kept.
        val missing = audio("play", "missing.mp3")
        assertEquals(listOf(mapOf("result" to false)), missing.answers)
        assertNull(player)
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(1000, 0) }
        val unreachable = audio("play", "https://h5.example/gone.mp3")
        // Simulates an I/O error during playback; the route answers false and the manager drops
        // the player.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        assertEquals(listOf(mapOf("result" to false)), unreachable.answers)
        assertNull(player)
    }

    @Test
    fun saveHandsTheLogLevelToDart_loginGoesToTheFlutterPrefs() {
        // Runs the app's androidx.startup initializers before the Flutter host and routes are
        // used.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val host = FlutterHost()
        // With bizCode 3001, the data object is turned into a JSON string and sent to Dart as the
        // input argument of saveLepuDataToDB on base_util.
        assertTrue(Route("""mnyl://common/save?params={"bizCode":"3001","data":{"level":2}}""").handled)
        assertEquals(listOf(mapOf("input" to """{"level":2}""")), host.sent("base_util", "saveLepuDataToDB").map { it.args })
        // With type login, data is already a JSON string and is stored unchanged under
        // flutter.login, the key prefix Flutter's shared preferences plugin uses.
        assertTrue(Route("""mnyl://common/save?params={"type":"login","data":"{\"patientSn\":\"P1\"}"}""").handled)
        assertEquals("""{"patientSn":"P1"}""", app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getString("flutter.login", null))
    }
}
