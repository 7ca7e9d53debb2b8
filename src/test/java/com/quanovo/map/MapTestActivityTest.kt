/*
 * Checks the six-minute walk test screen, which is fed by simulated GPS fixes and heart rates from
 * an ER1 strap. start() prepares the app: startup initializers, permissions, an enabled adapter,
 * location privacy consent, a logged-in patient in the Flutter preferences, and a host that
 * answers aesEncrypt with "ENC". The first test follows the whole path, from the Flutter call that
 * starts LepuFrontService to the scheme URL that opens MapTestActivity. It then runs a test on the
 * strap and the map, submits the result through a web page callback, and reopens the screen. The
 * second test starts from a stored result and checks retest. Result and questionnaire are shared
 * through PrefsStore keys.
 */
package com.quanovo.map

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.startup.InitializationProvider
import app.AppTestRunner
import app.ble.device.Er1Strap
import app.map.gpsFix
import app.route.plugin.FlutterHost
import app.scheme2.CallbackRegistry
import app.scheme2.SchemeManager
import app.scheme2.SchemeResponse
import app.storage.PrefsStore
import com.google.gson.Gson
import com.welsanex.lepuble.ble.obj.HeartRateResult
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.MapView
import com.quanovo.lepu.R
import com.quanovo.service.LepuFrontService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(AppTestRunner::class)
@Config(instrumentedPackages = ["app.ble.device"]) // the strap's clock follows the looper's
class MapTestActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var host: FlutterHost

    @Before
    fun start() {
        // Runs the androidx.startup initializers the way app launch would, before anything depends
        // on them.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The location client is given privacy consent before the screen creates one.
        AMapLocationClient.updatePrivacyAgree(app, true)
        AMapLocationClient.updatePrivacyShow(app, true, true)
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.login", """{"patientSn":"2201"}""").commit()
        host = FlutterHost()
        // Only aesEncrypt gets a result; every other method the app calls on the host stays
        // unanswered.
        host.answer = { if (it.method == "aesEncrypt") it.result?.success("ENC") }
    }

    @Test
    fun sixMinuteWalkRunsOnTheStrapAndTheMapAndItsResultIsSubmitted() {
        // the Flutter page starts the service and connects the strap, then opens the test
        host.call("lepu", "start_front_service")
        // Takes the started services one by one until the LepuFrontService intent appears, then
        // builds that service and delivers its start command.
        val service = Robolectric.buildService(LepuFrontService::class.java, generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == LepuFrontService::class.java.name }).create().startCommand(0, 1).get()
        // Later binds to LepuFrontService get this instance's binder, so the screen and the plugin
        // share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LepuFrontService::class.java), service.onBind(null))
        host.call("lepu", "connect", "00:11:22:33:44:55")
        val strap = Er1Strap().apply { accept() }
        // Six answers, day "2" and minutes "30" for each of intense, mid and walk. Only
        // ques_walk_min is checked in the submission.
        val question = JSONObject(listOf("intense", "mid", "walk").flatMap { listOf("ques_${it}_day" to "2", "ques_${it}_min" to "30") }.toMap())
        val data = JSONObject().put("ipaqGrade", "LOW").put("fitnessTestMethod", "walk")
        // data and question travel as JSON strings inside the params object of the scheme URL.
        SchemeManager.instance.processUrl("mnyl://native/fitnessTest?params=" + JSONObject().put("data", "$data").put("question", "$question"))
        val intent = shadowOf(app).nextStartedActivity
        // Checks that the intent from the scheme resolves to MapTestActivity in the manifest, and
        // not only that some activity was started.
        assertEquals(MapTestActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val screen = Robolectric.buildActivity(MapTestActivity::class.java, intent).setup().get()
        fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
        assertEquals("6分钟步行测试", text(R.id.title_name))

        // The fix and heart rate before the start give the test its starting point.
        gpsFix(0.0, 0)
        strap.heartRate(80)
        screen.findViewById<View>(R.id.start_test).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.time_testing_view).visibility)
        gpsFix(60.0, 30)
        strap.heartRate(90)
        // After the second fix, distance shows 60 and heart rate the latest reading.
        assertEquals(listOf("60", "90"), listOf(text(R.id.time_mode_distance), text(R.id.time_heart_rate)))
        val map = screen.findViewById<MapView>(R.id.map).map
        // One line on the map, one point per fix.
        assertEquals(2, map.polylines.single().points.size)

        // Six minutes end the test. The heart rate received after that is the pulse that gets
        // submitted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        strap.heartRate(95)
        // Start and end markers by their icon resources.
        assertEquals(listOf(R.drawable.map_start, R.drawable.map_end), map.markers.map { it.icon.resourceId })
        assertEquals(listOf(true), host.sent("lepu", "callbackAssessStateChanged").map { it.args })
        assertEquals(true, host.call("lepu", "get_assess_state").value)
        // The buttons now read retest and submit.
        assertEquals(listOf("重新测试", "提交"), listOf(text(R.id.l_btn), text(R.id.r_btn)))

        screen.findViewById<View>(R.id.r_btn).performClick()
        // The submission goes out through aesEncrypt; its input argument is the plain JSON,
        // checked here.
        val sent = JSONObject((host.sent("base_util", "aesEncrypt").single().args as Map<*, *>)["input"] as String)
        val metrics = sent.getJSONArray("metricalData").getJSONObject(0)
        assertEquals("2201 patient ER1", "${sent["patientSn"]} ${sent["source"]} ${sent["deviceType"]}")
        // 60 is the distance from the fixes, 6 the minutes, 95 the last heart rate, LOW the
        // ipaqGrade passed in, and 30 the walk minutes.
        assertEquals("60 6 95 LOW 30", listOf("total_distance", "total_duration", "one_mile_walk_pulse", "ipaq_grade", "ques_walk_min")
            .joinToString(" ") { metrics.getString(it) })
        // The page URL carries the host's "ENC" answer as data and ends in a uniqueId, which is
        // used below to complete the callback.
        val page = shadowOf(app).nextStartedActivity.getStringExtra("intent_key_url")!!
        assertEquals("https://portal.vitalscale.example/pkuth/h5.html#/app-bridge?type=saveMetricalData&data=ENC&noc=1",
            page.substringBefore("&uniqueId="))
        // the page saves the data and answers
        CallbackRegistry.instance.complete(page.substringAfter("&uniqueId="), SchemeResponse().put("data", """{"code":0}"""))
        // The page's answer is handled on the main looper, so idling delivers it before the toast
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The toast says the submission succeeded.
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())

        // opened again, the screen shows the submitted result
        val again = Robolectric.buildActivity(MapTestActivity::class.java, intent).setup().get()
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.tm_test_completed_layout).visibility)
        // The screen shows the stored distance, with back and retest buttons.
        assertEquals(listOf("60", "返回", "重新测试"), listOf(R.id.time_mode_distance, R.id.l_btn, R.id.r_btn)
            .map { again.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun retestClearsTheResultAndOpensTheCommitPage() {
        // Of the stored result's values, 480 is the one expected in the distance field.
        PrefsStore.putString("map_measure_result", Gson().toJson(HeartRateResult(0, 360000, 360000, 90, 99, 480, "00:11:22:33:44:55", 95)), app)
        PrefsStore.putString("fitness_test_question", "{}", app)
        // A fresh service's binder is enough here, since no strap is connected.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LepuFrontService::class.java),
            Robolectric.buildService(LepuFrontService::class.java).create().get().onBind(null))
        // Built without an intent; the screen takes everything from the stored preferences.
        val screen = Robolectric.buildActivity(MapTestActivity::class.java).setup().get()
        assertEquals("480", screen.findViewById<TextView>(R.id.time_mode_distance).text.toString())
        screen.findViewById<View>(R.id.l_btn).performClick()
        // Confirms the retest dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.right_btn).performClick()
        // Retest clears both the stored result and the questionnaire.
        assertEquals(listOf(null, null), listOf(PrefsStore.getString("map_measure_result", app), PrefsStore.getString("fitness_test_question", app)))
        assertTrue(shadowOf(app).nextStartedActivity.getStringExtra("intent_key_url")!!
            .startsWith("https://portal.vitalscale.example/\${ixsanex}/h5.html#/app-bridge?type=saveMetricalData"))
        // host is the instance from start(); retest reports the assess state false.
        assertEquals(listOf(false), host.sent("lepu", "callbackAssessStateChanged").map { it.args })
        assertTrue(screen.isFinishing)
    }
}
