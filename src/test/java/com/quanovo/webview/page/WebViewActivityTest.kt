/*
 * Checks WebViewActivity as it is opened through WebViewLauncherImpl. The title argument is a JSON
 * string whose title field becomes the bar text and whose left part can catch the back key. The
 * tests reach the page's WebViewClient and WebChromeClient through the shadow WebView and call
 * their callbacks directly. That covers tel links, back handling, SSL errors, the file chooser,
 * geolocation prompts, and requests that take exactly one answer. open() starts the activity
 * through the launcher, then builds it from the recorded intent through a full setup, so the page
 * has loaded before any check.
 */
package com.quanovo.webview.page

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.webkit.ClientCertRequest
import android.webkit.HttpAuthHandler
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import app.util.appinfo.JsScripts
import app.webview.chrome.BaseChromeClient
import app.webview.client.BaseWebViewClient
import app.webview.builder.WebViewLauncherImpl
import com.quanovo.webview.R
import com.quanovo.webview.view.YsjkWebView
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSslErrorHandler
import org.robolectric.util.ReflectionHelpers
import java.security.PrivateKey
import java.security.cert.X509Certificate

@RunWith(AppTestRunner::class)
class WebViewActivityTest {

    /**
     * The url defaults to a plain page, so most tests pass only the title.
     */
    private fun open(title: String, url: String = "https://h5.example/a"): ActivityController<WebViewActivity> {
        val app = RuntimeEnvironment.getApplication()
        WebViewLauncherImpl().withContext(app).setUrlAndTitle(url, title).start()
        return Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    /**
     * The page's WebView, looked up by id every time it is used.
     */
    private val WebViewActivity.web get() = findViewById<YsjkWebView>(R.id.web_view_main)

    /**
     * A minimal main-frame GET request made with a user gesture, enough for the URL override
     * logic.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launcherOpensThePageWithItsTitle_telDials_backCloses_stopSendsResume() {
        // The title argument is JSON; only its title field is shown in the bar.
        val controller = open("""{"title":"体检报告"}""")
        val activity = controller.get()
        val web = shadowOf(activity.web)
        assertEquals("https://h5.example/a", web.lastLoadedUrl)
        assertEquals("体检报告", activity.findViewById<TextView>(R.id.jkwv_title_text).text.toString())
        // Mixed content is never allowed in the page's settings.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.web.settings.mixedContentMode)
        val app = RuntimeEnvironment.getApplication()
        // Without a title, the launcher still puts the url into the intent_key_url extra.
        WebViewLauncherImpl().withContext(app).setUrl("https://h5.example/s").start()
        assertEquals("https://h5.example/s", shadowOf(app).nextStartedActivity.getStringExtra("intent_key_url"))
        // an empty titleBar= at the url's end: no bar config, the page still opens
        assertEquals("https://h5.example/b?titleBar=", shadowOf(open("", "https://h5.example/b?titleBar=").get().web).lastLoadedUrl)

        // A tel link is handled by the client (true), and the number goes to the dialer with the
        // same URI.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(activity.web, request("tel:10086")))
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:10086", dial.dataString)

        // With no catchBack and no history, back closes the screen.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        controller.pause().stop()
        // Stopping the screen evaluates the resume script as its last JavaScript.
        assertEquals(JsScripts.buildResumeScript(), web.lastEvaluatedJavascript)
    }

    @Test
    fun catchBackGoesToThePage_elseHistory() {
        // With catchBack set under left, back is handed to the page as a catchBack callback script
        // and the screen stays open.
        val activity = open("""{"title":"t","left":{"catchBack":true}}""").get()
        activity.onBackPressed()
        assertEquals(JsScripts.buildCallbackScript("catchBack", "", ""), shadowOf(activity.web).lastEvaluatedJavascript)
        assertFalse(activity.isFinishing)

        val plain = open("").get()
        // Without catchBack, back goes through the WebView's history when there is one: exactly
        // one goBack, no finish.
        shadowOf(plain.web).setCanGoBack(true)
        plain.onBackPressed()
        assertEquals(1, shadowOf(plain.web).goBackInvocations)
        assertFalse(plain.isFinishing)
    }

    @Test
    fun sslErrorCancels() {
        val activity = open("").get()
        // SslErrorHandler has no public constructor, so one is built reflectively; the error
        // itself is null.
        val handler = ReflectionHelpers.callConstructor(SslErrorHandler::class.java)
        shadowOf(activity.web).webViewClient.onReceivedSslError(activity.web, handler, null as SslError?)
        assertTrue(Shadow.extract<ShadowSslErrorHandler>(handler).wasCancelCalled())
    }

    @Test
    fun fileChooserCameraResultGoesToThePage_cancelGivesNull() {
        val activity = open("").get()
        val chrome = shadowOf(activity.web).webChromeClient
        // Starts as an empty array, so a later null proves the callback was called with null.
        var got: Array<Uri>? = arrayOf()
        val callback = ValueCallback<Array<Uri>?> { got = it }

        chrome.onShowFileChooser(activity.web, callback, null)
        // The first item of the chooser dialog is the camera, which starts a capture that writes
        // to a FileProvider Uri.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val photo = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.quanovo.ble.fileprovider", photo.authority)
        // Result data is null, so the photo has to come from the Uri given in EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), got!!.toList())

        chrome.onShowFileChooser(activity.web, callback, null)
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        // The dialog's cancel listener runs on the main looper, so the null arrives only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(got)

        // a camera result other than OK brings no photo
        got = arrayOf()
        chrome.onShowFileChooser(activity.web, callback, null)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // RESULT_FIRST_USER stands for any result that is not OK.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_FIRST_USER, null)
        assertNull(got)
    }

    @Test
    fun geolocationPromptDismissedDeniesThePage() {
        val activity = open("").get()
        var answer: Pair<String, Boolean>? = null
        // The callback records origin and decision; its third argument is ignored.
        shadowOf(activity.web).webChromeClient.onGeolocationPermissionsShowPrompt("https://o.example/") { origin, allow, _ -> answer = origin to allow }
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        // The decision is delivered only after the looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://o.example/" to false, answer)
    }

    @Test
    fun oneAnswerRequestsAreAnsweredOnce_byAnAddedClientWhenThereIsOne() {
        val activity = open("").get()
        val web = shadowOf(activity.web)
        val sent = ArrayList<Int>()
        val target = Handler(Looper.getMainLooper()) { sent.add(it.what); true }
        // Only the don't-resend message (1) is sent, never the resend message (2).
        web.webViewClient.onFormResubmission(activity.web, target.obtainMessage(1), target.obtainMessage(2))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1), sent)

        val answers = ArrayList<String>()
        // Clients added through the managers take over these requests from the defaults.
        activity.delegate.webClientManager.addClients(listOf(object : BaseWebViewClient() {
            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) = handler.proceed("u", "p")
            override fun onReceivedClientCertRequest(view: WebView, request: ClientCertRequest) = request.ignore()
        }))
        activity.delegate.chromeClientManager.addClients(listOf(object : BaseChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) = request.grant(request.resources)
        }))
        web.webViewClient.onReceivedHttpAuthRequest(activity.web, object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) { answers.add("auth proceed") }
            override fun cancel() { answers.add("auth cancel") }
        }, "h5.example", "r")
        web.webViewClient.onReceivedClientCertRequest(activity.web, object : ClientCertRequest() {
            override fun getKeyTypes() = null
            override fun getPrincipals() = null
            override fun getHost() = "h5.example"
            override fun getPort() = 443
            override fun proceed(privateKey: PrivateKey?, chain: Array<X509Certificate>?) { answers.add("cert proceed") }
            override fun ignore() { answers.add("cert ignore") }
            override fun cancel() { answers.add("cert cancel") }
        })
        web.webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://h5.example/")
            override fun getResources() = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { answers.add("grant") }
            override fun deny() { answers.add("deny") }
        })
        // Each request is answered exactly once, by the added client's choice, and in the order
        // the requests were made.
        assertEquals(listOf("auth proceed", "cert ignore", "grant"), answers)
    }
}
