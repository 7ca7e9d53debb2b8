/*
 * Tests the page-to-native bridge. The page posts an mnyl URL through the ysjkwebview JavaScript
 * interface, and HybridJsInjector routes it through SchemeManager. The answer goes back as a
 * callback script built from the URL without its params, the callId from params, and the data or
 * error text. Echo is added to the shared SchemeManager so the test decides what each URL answers.
 */
package app.webview

import app.scheme2.SchemeDispatcher
import app.scheme2.SchemeManager
import app.scheme2.SchemeRequest
import app.scheme2.SchemeResponse
import app.util.appinfo.JsScripts
import app.webview.bridge.HybridJsInjector
import app.webview.builder.WebViewLauncherImpl
import com.quanovo.webview.R
import com.quanovo.webview.page.WebViewActivity
import com.quanovo.webview.view.YsjkWebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import app.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class HybridJsInjectorTest {

    /** Answers mnyl://webtest/echo and fails mnyl://webtest/fail, as path dispatchers of the router would. */
    private object Echo : SchemeDispatcher {
        override fun expectedScheme() = "mnyl"
        override fun handle(request: SchemeRequest): Boolean {
            // Only the webtest host is claimed, so all other requests go to the router's own
            // dispatchers.
            if (request.uri?.host != "webtest") return false
            when (request.uri?.path) {
                "/echo" -> request.callback?.onSuccess(SchemeResponse().put("data", """{"a":1}"""))
                "/fail" -> request.callback?.onError("failed")
                else -> return false
            }
            return true
        }
    }

    @Test
    fun pageCallAnswersWithItsCallId_failedAnswersTheError_unhandledAnswersNoExist() {
        // Echo is registered on the singleton before the page exists, so the bridge's requests can
        // reach it.
        SchemeManager.instance.addDispatchers(Echo)
        val app = RuntimeEnvironment.getApplication()
        WebViewLauncherImpl().withContext(app).loadUrl("https://h5.example/a").start()
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val web = shadowOf(activity.findViewById<YsjkWebView>(R.id.web_view_main))
        val bridge = web.getJavascriptInterface("ysjkwebview") as HybridJsInjector

        bridge._postMessage("""mnyl://webtest/echo?params={"x":2,"callId":"c1"}""")
        // Only the data value goes back, not the whole response, and the x parameter is ignored.
        assertEquals(JsScripts.buildCallbackScript("mnyl://webtest/echo", "c1", """{"a":1}"""), web.lastEvaluatedJavascript)

        bridge._postMessage("""mnyl://webtest/fail?params={"callId":"c3"}""")
        // An error string takes the data slot of the same script.
        assertEquals(JsScripts.buildCallbackScript("mnyl://webtest/fail", "c3", "failed"), web.lastEvaluatedJavascript)

        bridge._postMessage("""mnyl://webtest/none?params={"callId":"c2"}""")
        // An unhandled URL answers the text "no exist".
        assertEquals(JsScripts.buildCallbackScript("mnyl://webtest/none", "c2", "no exist"), web.lastEvaluatedJavascript)
    }
}
