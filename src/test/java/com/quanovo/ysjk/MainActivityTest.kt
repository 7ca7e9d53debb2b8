/*
 * Exercises the app's main activity under Robolectric: start-up wiring, the first-run consent
 * dialog, the agreement links, back handling, tab selection and the modules' own main screens.
 * Every test first runs the startup provider in start. It then either launches fresh, which shows
 * the consent dialog, or calls agreed, which stores the consent flag first so the tabs come up
 * directly. Tests that click links in the dialog therefore use launch, not agreed.
 */
package com.quanovo.ysjk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import androidx.startup.InitializationProvider
import androidx.viewpager2.widget.ViewPager2
import app.AppTestRunner
import app.device.state.PermissionHolder
import app.environment.PermissionHelper
import app.privacy.PrivacyDialog
import app.push.PushManager
import app.route.plugin.Reply
import app.urls.UrlConfig
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // Runs the app's startup initializers as a content provider does at process start, before
        // any activity exists.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun agreed(): ActivityController<MainActivity> {
        // Stores the same flag the dialog's agree button sets (checked in
        // firstRunAsksForConsentThenShowsTwoTabs), so the launched activity starts as after
        // consent.
        app.getSharedPreferences("causa_cloud_ble", Context.MODE_PRIVATE).edit().putBoolean("isFirst_v1", true).commit()
        return launch()
    }

    /**
     * Tabs mark the current page through View.isSelected.
     */
    private fun Activity.selected(id: Int) = findViewById<View>(id).isSelected

    @Test
    fun appStartWiresRouterEnginePermissionsAndPlugins() {
        // The engine is expected in the cache from start-up alone, before any activity;
        // callFromDart returns true only when a native handler answers on route_plugin.
        val engine = FlutterEngineCache.getInstance().get("flutter_default_engine")!!
        assertTrue(engine.dartExecutor.callFromDart("route_plugin", "getPlatformVersion", null, Reply()))
        // Permission checks made through PermissionHolder go to PermissionHelper.
        assertTrue(PermissionHolder.getInstance().checker is PermissionHelper)
        assertTrue(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className == MainActivity::class.java.name)
        // A deep link whose link parameter holds an encoded URI makes the activity start a view of
        // that decoded URI.
        launch(Intent(app, MainActivity::class.java).setData(Uri.parse("mnylapp://x?link=" + Uri.encode("tel:10086"))))
        assertEquals(Uri.parse("tel:10086"), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun firstRunAsksForConsentThenShowsTwoTabs() {
        val activity = launch().get()
        val dialog = ShadowDialog.getLatestDialog() as PrivacyDialog
        assertTrue(dialog.isShowing)
        // Until consent is given there is no push registration id; agreeing must produce one.
        assertEquals("", PushManager.instance.getRegistrationId(app))
        dialog.findViewById<View>(R.id.tv_confirm_agree).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(app.getSharedPreferences("causa_cloud_ble", Context.MODE_PRIVATE).getBoolean("isFirst_v1", false))
        assertTrue(PushManager.instance.getRegistrationId(app).isNotEmpty())
        // The pager holds two pages and the vitals tab starts selected.
        assertEquals(2, activity.findViewById<ViewPager2>(R.id.viewPage2).adapter!!.itemCount)
        assertTrue(activity.selected(R.id.tab_vitals))
        activity.findViewById<View>(R.id.tab_mine).performClick()
        // Clicking the mine tab moves the pager to index 1 and the selection with it.
        assertEquals(1, activity.findViewById<ViewPager2>(R.id.viewPage2).currentItem)
        assertTrue(activity.selected(R.id.tab_mine) && !activity.selected(R.id.tab_vitals))
    }

    @Test
    fun privacyLinksOpenTheAgreementPages() {
        launch()
        // The policy link opens the web page activity; startsWith lets the URL extra carry query
        // text after the policy address.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_privacy_policy).performClick()
        val page = shadowOf(app).nextStartedActivity
        assertEquals("com.quanovo.webview.page.WebViewActivity", page.component!!.className)
        assertTrue(page.getStringExtra("intent_key_url")!!.startsWith("https://www.vitalscale.example/asset/privacy_policy.html"))
        // UrlConfig.urls is shared mutable state, so the given value is restored in finally even
        // when an assertion fails.
        val given = UrlConfig.urls["user_protocol"]
        try {
            // A URL with a fragment, an ampersand and a plus must arrive unchanged, showing the
            // link is passed on without being re-encoded or decoded.
            UrlConfig.urls["user_protocol"] = "https://h5.example/h5.html#/protocol?a=1&b=x+y"
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_user_agreement).performClick()
            assertEquals("https://h5.example/h5.html#/protocol?a=1&b=x+y", shadowOf(app).nextStartedActivity.getStringExtra("intent_key_url"))
        } finally {
            UrlConfig.urls["user_protocol"] = given
        }
    }

    @Test
    fun afterRecreationBackReachesTheWebPageThePagerShows() {
        // After recreation the adapter's webViewFragment must be the restored fragment the pager
        // shows, attached and with a view, which isAdded checks.
        val controller = agreed().recreate()
        val web = (controller.get().viewPager2.adapter as FragmentAdapter).webViewFragment
        assertTrue(web.isAdded)
        val view = web.requireView().findViewById<WebView>(R.id.web_view_main)
        shadowOf(view).setCanGoBack(true)
        // With history available, back goes back in the page instead of leaving the activity.
        controller.get().onBackPressed()
        assertEquals(1, shadowOf(view).goBackInvocations)
    }

    @Test
    fun secondBackWithinThreeSecondsExits() {
        val activity = agreed().get()
        // The first back only shows the exit hint toast and keeps the activity.
        activity.onBackPressed()
        assertEquals("再次点击退出", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // A second back right after finishes it.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tabIndexSelectsATabAndFallsBackToTheFirst() {
        val controller = agreed()
        val pager = controller.get().findViewById<ViewPager2>(R.id.viewPage2)
        // tabIndex 1 selects the second page; the out-of-range 5 falls back to page 0 and
        // reselects the vitals tab.
        controller.newIntent(Intent().putExtra("tabIndex", 1))
        assertEquals(1, pager.currentItem)
        controller.newIntent(Intent().putExtra("tabIndex", 5))
        assertEquals(0, pager.currentItem)
        assertTrue(controller.get().selected(R.id.tab_vitals))
    }

    @Test
    fun moduleScreensShowTheMainLayout() {
        // Each module's main activity must inflate a layout that contains viewPage2.
        for (cls in listOf(com.quanovo.base.MainActivity::class.java, com.quanovo.bridge.MainActivity::class.java,
            com.quanovo.common.MainActivity::class.java)) {
            assertNotNull(Robolectric.buildActivity(cls).setup().get().findViewById(R.id.viewPage2))
        }
    }
}
