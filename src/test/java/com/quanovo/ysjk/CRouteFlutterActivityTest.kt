/*
 * Starts the Flutter route activity with a route name, arguments and a reply id, then checks two
 * things. The route must be pushed to Dart exactly once over route_plugin, and Dart's answer must
 * come back to the SchemeRequest whose id was given. FlutterHost plays the Dart side: answer
 * replies to each call it receives, and sent lists what native code sent on a channel and method.
 */
package com.quanovo.ysjk

import app.route.host.RouteActivityIntentBuilder
import app.route.plugin.FlutterHost
import app.scheme2.SchemeCallback
import app.scheme2.SchemeRequest
import app.scheme2.SchemeResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import app.AppTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class CRouteFlutterActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = FlutterHost()

    @Test
    fun pagePushesItsRouteOnceAndDartsAnswerReachesTheCaller() {
        val answers = mutableListOf<Any?>()
        val caller = SchemeRequest.build {
            callback = object : SchemeCallback {
                override fun onSuccess(data: SchemeResponse) { answers += data.data["data"] }
                override fun onError(error: String) { answers += error }
            }
        }
        // Every call Dart receives is answered with ok set to true; the caller's onSuccess then
        // sees that answer as the JSON text expected in answers.
        host.answer = { it.result?.success(mapOf("ok" to true)) }
        val intent = RouteActivityIntentBuilder(CRouteFlutterActivity::class.java)
            .setRouteName("detail").setArguments(mapOf("id" to 5)).setReplyId(caller.uniqueId).build(app)
        // pause and resume after setup return to the page; the single pushRoute expected below
        // shows that resuming does not push the route a second time.
        Robolectric.buildActivity(CRouteFlutterActivity::class.java, intent).setup().pause().resume()
        // The pushed arguments carry the caller's uniqueId, which is how Dart's answer is matched
        // back to the caller.
        assertEquals(listOf("""{"name":"detail","arguments":{"id":5},"uniqueId":"${caller.uniqueId}"}"""),
            host.sent("route_plugin", "pushRoute").map { it.args })
        assertEquals(listOf("""{"ok":true}"""), answers)
    }
}
