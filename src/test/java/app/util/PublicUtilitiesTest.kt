/*
 * Pins small helpers down through worked examples: query and JSON argument parsing, duration
 * formatting, the time packet, hex and ASCII conversion, environment token and host lookup by
 * patient number, and typed preference access. Each check compares a helper's output for fixed
 * input, so any change in format fails an equality.
 */
package app.util

import android.content.Context
import app.env.EnvManager
import app.h5.H5UrlProvider
import app.prefs.delegate.PrefDelegate
import app.route.arguments.ArgumentsParser
import app.serial.PatientSnMapper
import app.storage.AsciiConverter
import app.storage.HexUtil
import app.storage.PrefsStore
import app.storage.TimeUtil
import lepu.util.TimeFormatter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import app.AppTestRunner
import org.robolectric.RuntimeEnvironment
import url.query.QueryParser

@RunWith(AppTestRunner::class)
class PublicUtilitiesTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Test
    fun queryKeepsTheFirstKeyAndDecodes() {
        // For the first duplicate, a=1 is kept and a=2 ignored. x+y decodes to a space, the empty
        // pair from && is skipped, d without = maps to "", and %2B decodes to a literal plus.
        assertEquals(mapOf("a" to "1", "b" to "x y", "d" to "", "e" to "+"),
            QueryParser.parseQuery("s://h/p?a=1&b=x+y&&a=2&d&e=%2B"))
        assertEquals(emptyMap<String, Any>(), QueryParser.parseQuery("s://h/p"))
    }

    @Test
    fun argumentsNestAndDropJsonNulls() {
        assertEquals(mapOf("a" to mapOf("b" to listOf(1, 2))), ArgumentsParser.parseArguments("""{"a":{"b":[1,2]},"c":null}"""))
        // Input that is not JSON gives an empty map instead of throwing.
        assertEquals(emptyMap<String, Any>(), ArgumentsParser.parseArguments("not json"))
    }

    @Test
    fun formatsAndPackets() {
        // 3725000 ms is 1 h 2 min 5 s, so the minutes form drops the hour and gives 02:05.
        assertEquals("01:02:05", TimeFormatter.formatDurationHms(3725000))
        assertEquals("02:05", TimeFormatter.formatDurationMs(3725000))
        // Only the length of 22 hex characters (11 bytes) and the first three bytes are checked,
        // since the rest depends on the current time.
        val packet = TimeUtil.buildCurrentTimePacket()
        assertEquals(22, packet.length)
        assertEquals("5A0B05", packet.substring(0, 6))
        assertArrayEquals(byteArrayOf(0x5A, 0x0B), HexUtil.hexToBytes("5a0b"))
        // Each byte becomes two upper-case digits, so -1 becomes FF.
        assertEquals("0AFF", HexUtil.encodeHexWithFlag(byteArrayOf(0x0A, -1), false))
        assertEquals("AB", AsciiConverter.bytesToAscii("AB".toByteArray()))
    }

    @Test
    fun envTokensFollowThePatientSn() {
        val env = EnvManager.getInstance()
        env.setEnvProvider(H5UrlProvider())
        // With H5UrlProvider, patient number 3012 swaps the nbgy path segment for t2dmgms, while
        // number 9 maps to an empty group.
        assertEquals("a/t2dmgms/b", env.appendToken("3012", "a/nbgy/b"))
        assertEquals("pkuth", env.getHost("2201"))
        assertEquals("", PatientSnMapper.instance.groupOf("9"))
    }

    @Test
    fun preferencesKeepTypesAndSkipBlanks() {
        val pref = PrefDelegate(app, "k", 0L, "t")
        pref.writePref("k", 7L)
        assertEquals(7L, pref.readPref("k", 0L))
        // Reading with a Double default what was stored as a Long throws, so the default's type
        // must match.
        assertThrows(IllegalArgumentException::class.java) { pref.readPref("k", 1.0) }

        PrefsStore.saveString("s", "v", app)
        // A blank string is not saved, so v stays.
        PrefsStore.saveString("s", " ", app)
        assertEquals("v", PrefsStore.getString("s", app))
        // A missing key gives "" from FlutterSharedPreferences but null from the default store.
        assertEquals("", PrefsStore.getString("missing", app, "FlutterSharedPreferences"))
        assertNull(PrefsStore.getString("missing", app))
    }
}
