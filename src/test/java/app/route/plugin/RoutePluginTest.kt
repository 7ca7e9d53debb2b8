/*
 * Checks the route plugin on the "route_plugin" channel. Pushing a page or a URL answers an id,
 * and the result that completes it returns to Dart as a popRoute message tagged with that id.
 * popRoute from Dart finishes only the route activity whose reply id matches. Activity lifecycle
 * changes are reported to Dart as sendActivityState and appState messages.
 */
package app.route.plugin

import android.app.Activity
import android.os.Looper
import app.route.host.RouteActivityIntentBuilder
import app.scheme2.CallbackRegistry
import app.scheme2.SchemeResponse
import com.quanovo.ysjk.CRouteFlutterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import app.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class RoutePluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = FlutterHost()

    private fun popRoutes() = host.sent("route_plugin", "popRoute").map { it.args }

    @Test
    fun pushRouteOfAPageAnswersAnIdAndThePageResultComesBackAsPopRoute() {
        val id = host.call("route_plugin", "pushRoute", """{"name":"detail"}""").value
        // Completing the id through CallbackRegistry, as the page's return would, sends popRoute
        // to Dart.
        assertTrue(CallbackRegistry.instance.complete(id as String, SchemeResponse().put("data", "done")))
        assertEquals(listOf("""{"uniqueId":"$id","result":{"data":"done"}}"""), popRoutes())
    }

    @Test
    fun pushRouteOfAUrlGoesThroughTheRouterWithItsArguments() {
        var url: String? = null
        // The probe takes the request and answers through its callback.
        SchemeProbe.handle = { url = it.uri.toString(); it.callback!!.onSuccess(SchemeResponse().put("ok", 1)); true }
        val id = host.call("route_plugin", "pushRoute", """{"name":"probe://page","arguments":{"a":"x y","n":[1,2]}}""").value
        // Arguments become percent-encoded query parameters: the space in "x y" becomes %20, and
        // the list becomes its JSON text [1,2], encoded as %5B1%2C2%5D.
        assertEquals("probe://page?a=x%20y&n=%5B1%2C2%5D", url)
        assertEquals(listOf("""{"uniqueId":"$id","result":{"ok":1}}"""), popRoutes())
    }

    @Test
    fun emptyNameIsAnErrorAndOtherMethodsAnswerAsTheyShould() {
        // A missing name answers with the error code "-1".
        assertEquals("-1", host.call("route_plugin", "pushRoute", "{}").error)
        assertEquals("Android 15", host.call("route_plugin", "getPlatformVersion").value)
        // Unknown methods answer notImplemented.
        assertEquals("notImplemented", host.call("route_plugin", "nope").error)
    }

    @Test
    fun popRouteFinishesOnlyThePageItNamesWithTheResult() {
        val pages = listOf("a", "b").map {
            // Each page carries its own reply id, which popRoute's uniqueId must match.
            val intent = RouteActivityIntentBuilder(CRouteFlutterActivity::class.java).setRouteName(it).setReplyId("id-$it").build(app)
            Robolectric.buildActivity(CRouteFlutterActivity::class.java, intent).setup().get()
        }
        host.call("route_plugin", "popRoute", """{"uniqueId":"id-b","result":{"v":1}}""")
        // An unknown uniqueId finishes neither page.
        host.call("route_plugin", "popRoute", """{"uniqueId":"unknown","result":1}""")
        assertFalse(pages[0].isFinishing)
        assertTrue(pages[1].isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(pages[1]).resultCode)
        // The integer 1 comes back as 1.0 in the result's JSON.
        assertEquals("""{"v":1.0}""", shadowOf(pages[1]).resultIntent.getStringExtra("data"))
    }

    @Test
    fun activityStateAndAppStateFollowTheActivities() {
        val a = Robolectric.buildActivity(Activity::class.java).setup()
        val b = Robolectric.buildActivity(Activity::class.java).setup()
        b.pause().stop()
        a.pause().stop()
        a.start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // Over six lifecycle changes only four isStart values reach Dart, and appState is sent
        // twice, first 0 and then 1.
        assertEquals(listOf(true, true, false, true), host.sent("route_plugin", "sendActivityState").map { (it.args as Map<*, *>)["isStart"] })
        assertEquals(listOf(0, 1), host.sent("route_plugin", "appState").map { it.args })
    }
}
