package app.util.appinfo

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import app.AppTestRunner

@RunWith(AppTestRunner::class)
class JsScriptsTest {

    @Test
    fun argumentsAreQuotedAsJsStrings() {
        assertEquals(
            """window.ysjkwebview_callback&&window.ysjkwebview_callback("mnyl:\/\/web\/net","c\"1","{\"a\":\"x\n<\/script>\"}")""",
            JsScripts.buildCallbackScript("mnyl://web/net", "c\"1", "{\"a\":\"x\n</script>\"}"))
        assertEquals(
            """window.ysjkwebview_callback&&window.ysjkwebview_callback("p","",null)""",
            JsScripts.buildCallbackScript("p", "", null))
    }
}
