/*
 * Covers the web host together with WebViewActivity. It checks open, the two policy pages and
 * close, plus titleBar, which needs the page's delegate as extra. It also checks callback, which
 * completes a request by its uniqueId; net; and logout, which clears login state held in Flutter's
 * preferences and PrefsStore. UrlConfig.urls is global, so the policy test restores the entries it
 * overwrites in finally.
 */
package app.scheme

import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.startup.InitializationProvider
import app.AppTestRunner
import app.h5.H5Url
import app.privacy.MainPageUrlProvider
import app.router.Route
import app.storage.PrefsStore
import app.urls.UrlConfig
import app.util.appinfo.JsScripts
import app.webview.builder.WebViewLauncherImpl
import com.quanovo.webview.R
import com.quanovo.webview.page.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import webview.titlebar.TitleBarConfig

@RunWith(AppTestRunner::class)
class WebSchemeTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    /** The web page the next started activity shows: its url and title. */
    private fun page(): Pair<String?, String?> = shadowOf(app).nextStartedActivity.let {
        assertEquals(WebViewActivity::class.java.name, it.component!!.className)
        it.getStringExtra("intent_key_url") to TitleBarConfig.fromJson(it.getStringExtra("intent_key_title"))?.title
    }

    @Test
    fun openShowsThePageWithItsTitle_policiesOpenTheirPages_closeFinishesTheCaller() {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // For the open route, url and titleBar come from params; the exact assert shows that no
        // uniqueId is added to this page's URL.
        assertTrue(Route("""mnyl://web/open?params={"url":"https://h5.example/b","titleBar":{"title":"报告"}}""", caller).handled)
        assertEquals("https://h5.example/b" to "报告", page())
        // Copies the map before the overwrite, so putAll in finally can put back the earlier
        // values of these keys.
        val given = HashMap(UrlConfig.urls)
        try {
            // single-page policy pages: a hash route with its own query
            UrlConfig.urls["privacy_policy"] = "https://h5.example/h5.html#/privacy?a=1&b=x+y"
            UrlConfig.urls["user_protocol"] = "https://h5.example/h5.html#/protocol?a=1&b=x+y"
            // The user_policy path reads the user_protocol entry; both URLs pass through
            // unchanged, hash route and + included, and each page gets its own fixed title.
            assertTrue(Route("mnyl://web/privacy_policy", caller).handled)
            assertEquals("https://h5.example/h5.html#/privacy?a=1&b=x+y" to "隐私政策", page())
            assertTrue(Route("mnyl://web/user_policy", caller).handled)
            assertEquals("https://h5.example/h5.html#/protocol?a=1&b=x+y" to "用户协议", page())
        } finally {
            UrlConfig.urls.putAll(given)
        }
        // Opening pages does not finish the caller; only close does.
        assertFalse(caller.isFinishing)
        assertTrue(Route("mnyl://web/close", caller).handled)
        assertTrue(caller.isFinishing)
    }

    @Test
    fun titleBarChangesThePagesBar_orAnswersMinusOneWithoutAPage() {
        // Queues the page intent that the next line turns into a real WebViewActivity.
        WebViewLauncherImpl().withContext(app).loadUrl("https://h5.example/a").start()
        val page = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val bar = page.findViewById<View>(R.id.jkwv_title_bar)
        // Passing the page's delegate as extra lets the route reach this page's bar; catchBack
        // true makes the page pass back presses to the web content.
        val shown = Route("""mnyl://web/titleBar?params={"titleBar":{"title":"新","left":{"catchBack":true}}}""", page, page.delegate)
        assertEquals(listOf(mapOf("result" to 0)), shown.answers)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals("新", page.findViewById<TextView>(R.id.jkwv_title_text).text.toString())
        // the page now catches back itself
        page.onBackPressed()
        // The back press runs the catchBack callback script, with an empty id and data, instead of
        // finishing the page.
        assertEquals(JsScripts.buildCallbackScript("catchBack", "", ""), shadowOf(page.findViewById<WebView>(R.id.web_view_main)).lastEvaluatedJavascript)
        assertFalse(page.isFinishing)
        // An empty titleBar string hides the bar.
        Route("""mnyl://web/titleBar?params={"titleBar":""}""", page, page.delegate)
        assertEquals(View.GONE, bar.visibility)
        // With no delegate extra there is no page to change, so the route answers -1.
        assertEquals(listOf(mapOf("result" to -1)), Route("""mnyl://web/titleBar?params={"titleBar":""}""", page).answers)
    }

    @Test
    fun callbackCompletesTheRequestItNames_bizCode2001SavesTheThreshold() {
        // Opening a plain URL registers this route's callback under the uniqueId appended to the
        // page URL, which is read back on the next line.
        val opener = Route("https://h5.example/c")
        val id = Uri.parse(page().first).getQueryParameter("uniqueId")
        // Naming that uniqueId completes the opener, whose answer carries the data value under
        // data.
        assertTrue(Route("""mnyl://web/callback?params={"uniqueId":"$id","data":"ok"}""").handled)
        assertEquals(listOf(mapOf("data" to "ok")), opener.answers)
        // With bizCode 2001 and no uniqueId, hrThreshold from data is stored in PrefsStore.
        assertTrue(Route("""mnyl://web/callback?params={"bizCode":"2001","data":{"hrThreshold":125}}""").handled)
        assertEquals(125, PrefsStore.getInt("hrThreshold", app))
    }

    @Test
    fun netAnswersWifiAsOne() {
        // The network state permission is granted first so the route can read connectivity.
        shadowOf(app).grantPermissions(ACCESS_NETWORK_STATE)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        // Marks the active network as Wi-Fi, which the route reports as netType 1.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        assertEquals(listOf(mapOf("netType" to 1)), Route("mnyl://web/net").answers)
    }

    @Test
    fun logoutForgetsTheLoginTheThresholdAndTheCachedIndexPage() {
        val flutter = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // indexPage is stored URL-encoded; the provider decodes it, as the assert after the cache
        // clear shows.
        flutter.edit().putString("flutter.login", """{"indexPage":"https%3A%2F%2Fh5.example%2Fhome"}""")
            .putString("flutter.patient_SN", "P1").commit()
        PrefsStore.put("hrThreshold", 120, app)
        // Clears the provider's cache so it reads the login just written.
        MainPageUrlProvider.instance.clearCache()
        assertEquals("https://h5.example/home", MainPageUrlProvider.instance.getIndexPageUrl())
        assertTrue(Route("mnyl://web/logout").handled)
        assertFalse(flutter.contains("flutter.login") || flutter.contains("flutter.patient_SN"))
        assertEquals(0, PrefsStore.getInt("hrThreshold", app))
        // With the login gone, the index page falls back to H5Url's main page URL.
        assertEquals(H5Url.instance.getMainPageUrl(), MainPageUrlProvider.instance.getIndexPageUrl())
    }
}
