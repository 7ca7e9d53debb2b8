/*
 * Exercises SchemeManager routing: which URLs start which activities, which are left unhandled,
 * and how unhandled requests fall through to the SchemeProbe dispatcher. It also checks how
 * CallbackRegistry ties a request's uniqueId to its callback, so each answer is delivered only
 * once. SchemeProbe.handle is shared static state and is cleared before every test, so a handler
 * set in one test cannot claim URLs in another.
 */
package app.router

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.AppTestRunner
import app.route.host.RouteState
import app.route.plugin.SchemeProbe
import app.scheme2.CallbackRegistry
import app.scheme2.SchemeManager
import app.scheme2.SchemeRequest
import app.scheme2.SchemeResponse
import com.quanovo.webview.page.WebViewActivity
import com.quanovo.ysjk.CRouteFlutterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import webview.titlebar.TitleBarConfig

@RunWith(AppTestRunner::class)
class SchemeRouterTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() { SchemeProbe.handle = null }

    /**
     * Each call removes the intent it returns from the queue, so a test must read its starts in
     * the order they happened.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun mnylappRedispatchesItsLinkOrIgnoresNone_telDials_webUrlOpensThePageWithItsIdAndTitle() {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Flags of 0 show that no new-task flag is added when the dial is started from an activity
        // context.
        assertTrue(Route("tel:10086", caller).handled)
        started().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:10086", it.dataString); assertEquals(0, it.flags) }

        // An mnylapp link carries its URL-encoded target in the link parameter; the target is
        // routed again, and the page it opens gets a uniqueId on its URL.
        assertTrue(SchemeManager.instance.processUrl("mnylapp://x?link=" + Uri.encode("https://h5.example/a")))
        assertTrue(Uri.parse(started().getStringExtra("intent_key_url")).getQueryParameter("uniqueId")!!.isNotEmpty())
        // Without a link parameter nothing starts, yet the call still reports handled.
        assertTrue(SchemeManager.instance.processUrl("mnylapp://x"))
        assertNull(shadowOf(app).nextStartedActivity)

        // A plain https URL opens WebViewActivity and keeps its query; the titleBar JSON becomes
        // the title extra. For example, ...?a=1&titleBar={...} becomes
        // ...?a=1&titleBar={...}&uniqueId=<this request's id>.
        val web = Route("""https://h5.example/b?a=1&titleBar={"title":"报告"}""")
        assertTrue(web.handled)
        val page = started()
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertEquals("""https://h5.example/b?a=1&titleBar={"title":"报告"}&uniqueId=${web.request.uniqueId}""", page.getStringExtra("intent_key_url"))
        assertEquals("报告", TitleBarConfig.fromJson(page.getStringExtra("intent_key_title")).title)
        // Only one activity is started for the web route.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun flutterRouteOpensItsPageWithArgumentsAndReplyId_lepuDataIsAccepted() {
        // The path segment becomes routeName, the params JSON becomes the arguments map, and the
        // request's uniqueId is sent under EXTRA_REPLY_ID.
        val route = Route("""mnyl://flutter/detail?params={"id":5}""")
        assertTrue(route.handled)
        val page = started()
        assertEquals(CRouteFlutterActivity::class.java.name, page.component!!.className)
        assertEquals("detail", page.getStringExtra("routeName"))
        assertEquals(mapOf("id" to 5), page.getSerializableExtra("arguments"))
        assertEquals(route.request.uniqueId, page.getStringExtra(RouteState.EXTRA_REPLY_ID))
        // The lepuData host is handled even though SchemeProbe has no handler here.
        assertTrue(Route("""mnyl://lepuData/ecg?params={"a":1}""").handled)
    }

    @Test
    fun unknownHostOrPathIsUnhandled_exactPathOnly_nullUriReportsAnError() {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each URL misses on one point: an unknown host, an unknown path, a host that does not
        // take close, a foreign scheme, and a trailing slash, which shows that paths must match
        // exactly.
        for (url in listOf("mnyl://nohost/close", "mnyl://web/nope", "mnyl://ble/close", "other://web/close", "mnyl://web/close/")) {
            assertFalse(url, Route(url, caller).handled)
        }
        // None of the misses reached the web close handler, so the caller is still open.
        assertFalse(caller.isFinishing)
        // A null URL reports its error through the callback instead of throwing.
        val none = Route(null)
        assertFalse(none.handled)
        assertEquals("Scheme maybe not null!", none.answers.first())
    }

    @Test
    fun unhandledFallsThroughToLaterDispatchers_anExceptionStopsTheLoop() {
        val seen = mutableListOf<String>()
        // The probe records each URL it is given and claims it.
        SchemeProbe.handle = { seen += it.uri.toString(); true }
        assertTrue(Route("mnyl://nohost/x").handled)
        // lepuData/x is handled without the probe seeing it, so an earlier dispatcher claimed it
        // first.
        assertTrue(Route("mnyl://lepuData/x").handled)
        // web/open stays unhandled and the probe never sees it, even though the probe accepts
        // anything: the loop ended at the web dispatcher.
        assertFalse(Route("mnyl://web/open").handled)
        assertEquals(listOf("mnyl://nohost/x"), seen)
    }

    @Test
    fun requestKeepsItsBuilderIdAndItsCallbackAnswersOnce() {
        // Requests built without defaultUniqueId get distinct ids, and each is registered with its
        // Route as the callback.
        val a = Route("mnyl://nohost/a")
        val b = Route("mnyl://nohost/b")
        assertNotEquals(a.request.uniqueId, b.request.uniqueId)
        val registry = CallbackRegistry.instance
        assertTrue(registry.complete(a.request.uniqueId!!, SchemeResponse().put("k", 1)))
        // A second complete or fail on the same id returns false and delivers nothing, as the
        // answers lists below confirm.
        assertFalse(registry.complete(a.request.uniqueId!!, SchemeResponse()))
        assertTrue(registry.fail(b.request.uniqueId!!, "e"))
        assertFalse(registry.fail(b.request.uniqueId!!, "e"))
        assertEquals(listOf(mapOf("k" to 1)), a.answers)
        assertEquals(listOf("e"), b.answers)

        // A defaultUniqueId set in the builder is used as the request id, unchanged.
        assertEquals("fixed", SchemeRequest.build { defaultUniqueId = "fixed"; callback = a }.uniqueId)
        // The same callback registered under a second id receives a second answer, so a's answers
        // grow to 2.
        registry.register("fixed", a)
        assertTrue(registry.complete("fixed", SchemeResponse().put("k", 2)))
        assertEquals(2, a.answers.size)
        // A fresh id from an empty builder was never registered, so complete on it returns false.
        assertFalse(registry.complete(SchemeRequest.build { }.uniqueId!!, SchemeResponse()))
    }
}
