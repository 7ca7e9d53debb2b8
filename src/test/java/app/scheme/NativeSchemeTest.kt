/*
 * Tests the native host. main opens MainActivity on a tab, and home_tab toggles the main tab bar
 * through the web fragment's delegate, passed as the request extra. fitnessTest picks one of two
 * pages from a value in Flutter's shared preferences. Every test first runs the androidx.startup
 * initializers.
 */
package app.scheme

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.startup.InitializationProvider
import app.AppTestRunner
import app.router.Route
import app.scheme2.SchemeManager
import com.quanovo.ysjk.CRouteFlutterActivity
import com.quanovo.ysjk.FragmentAdapter
import com.quanovo.ysjk.MainActivity
import com.quanovo.ysjk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class NativeSchemeTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    private fun started() = shadowOf(app).nextStartedActivity

    @Test
    fun mainOpensMainActivityOnItsTab_alsoWhenItIsShowing() {
        // Gives the router a current activity to start from.
        Robolectric.buildActivity(Activity::class.java).setup()
        val main = """mnyl://native/main?params={"tabIndex":1}"""
        assertTrue(SchemeManager.instance.processUrl(main))
        // tabIndex from params arrives as an int extra; the default of -1 makes a missing extra
        // fail the check.
        started().let { assertEquals(MainActivity::class.java.name, it.component!!.className); assertEquals(1, it.getIntExtra("tabIndex", -1)) }
        // Even with MainActivity showing, the route starts MainActivity again; handing that intent
        // to newIntent is how the showing instance switches to tab 1.
        val showing = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(SchemeManager.instance.processUrl(main))
        showing.newIntent(started().also { assertEquals(MainActivity::class.java.name, it.component!!.className) })
        assertEquals(1, showing.get().viewPager2.currentItem)
        // Each main route makes exactly one start.
        assertNull(started())
    }

    @Test
    fun homeTabHidesOrShowsTheMainTabBar() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The web fragment's delegate goes in as the request extra, with MainActivity as the
        // context.
        val delegate = (main.viewPager2.adapter as FragmentAdapter).webViewFragment.delegate
        val bar = main.findViewById<View>(R.id.rl_tab_vitals)
        // show 0 hides the bar with GONE, not INVISIBLE.
        assertTrue(Route("""mnyl://native/home_tab?params={"show":0}""", main, delegate).handled)
        assertEquals(View.GONE, bar.visibility)
        // Without params the bar is shown again, so a missing show counts as showing.
        Route("mnyl://native/home_tab", main, delegate)
        assertEquals(View.VISIBLE, bar.visibility)
    }

    @Test
    fun fitnessTestOpensTheFlutterAssessmentWhenThePrefSaysSo_elseTheMapTest() {
        // Without the preference, the route sends an implicit intent with the map-test action and
        // category, and puts question and data in a bundle under value.
        val url = """mnyl://native/fitnessTest?params={"data":"d1","question":"q1"}"""
        assertTrue(SchemeManager.instance.processUrl(url))
        started().let {
            assertEquals("quanovo_map_test", it.action)
            assertTrue(it.hasCategory("quanovo_map_test_category"))
            assertEquals("q1" to "d1", it.getBundleExtra("value")!!.run { getString("question") to getString("data") })
        }
        // With flutter.sp_key_jump_question_from set to 1, the same URL instead opens the Flutter
        // physical_assessment page with both fields as arguments.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putLong("flutter.sp_key_jump_question_from", 1L).commit()
        assertTrue(SchemeManager.instance.processUrl(url))
        started().let {
            assertEquals(CRouteFlutterActivity::class.java.name, it.component!!.className)
            assertEquals("physical_assessment", it.getStringExtra("routeName"))
            assertEquals(mapOf("question" to "q1", "data" to "d1"), it.getSerializableExtra("arguments"))
        }
    }
}
