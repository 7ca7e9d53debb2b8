package webview.titlebar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import app.AppTestRunner

@RunWith(AppTestRunner::class)
class TitleBarConfigTest {

    @Test
    fun parsesJsonAndUrlEncodedJson_nullOnEmptyNullOrBadText() {
        val conf = TitleBarConfig.fromJson("""{"title":"标题","left":{"catchBack":true}}""")!!
        assertEquals("标题", conf.title)
        assertTrue(conf.left.catchBack && conf.left.show)
        assertEquals("T", TitleBarConfig.fromJson("%7B%22title%22%3A%22T%22%7D")!!.title)
        for (bad in listOf("", "null", "{\"title\":", "%7Bx")) assertNull(bad, TitleBarConfig.fromJson(bad))
        assertEquals("", TitleBarConfig.toJson(null))
    }
}
