/*
 * Calls the xlog plugin through FlutterHost and checks the results in Robolectric's captured log
 * and in the files directory. Log levels 0 to 4 map onto Log.VERBOSE through Log.ERROR, level 5 is
 * answered 0 but writes nothing, and an unknown method fails with error code "-1".
 */
package xlog

import android.util.Log
import app.route.plugin.FlutterHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import app.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(AppTestRunner::class)
class XlogPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = FlutterHost()

    @Test
    fun logWritesAtItsLevelAndOtherLevelsWriteNothing() {
        val answers = (0..5).map { host.call("xlog", "log", mapOf("level" to it, "tag" to "T", "msg" to "m$it")).value }
        assertEquals(List(6) { 0 }, answers)
        assertEquals(listOf(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR), ShadowLog.getLogsForTag("T").map { it.type })
        assertEquals(listOf("m0", "m1", "m2", "m3", "m4"), ShadowLog.getLogsForTag("T").map { it.msg })
    }

    @Test
    fun logsDirFlushAndUnknownMethod() {
        val dir = File(host.call("xlog", "getLogsDirPath").value as String)
        // The logs directory must already exist, under the app's private files directory.
        assertTrue(dir.isDirectory && dir.path.startsWith(app.filesDir.path))
        assertEquals(true, host.call("xlog", "flashLog").value)
        assertEquals("-1", host.call("xlog", "nope").error)
    }
}
