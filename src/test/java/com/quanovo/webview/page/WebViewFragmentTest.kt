/*
 * Checks a WebView fragment hosted in a bare activity: its URL argument reaches the shadowed
 * WebView, its back check consults that WebView's history, and a visibility its delegate reports
 * reaches the hosting activity. TabHost implements the visibility listener and only records the
 * last value it was given, so the test reads that field rather than any UI.
 */
package com.quanovo.webview.page

import androidx.appcompat.app.AppCompatActivity
import app.core.view.VisibilityManager
import com.quanovo.webview.R
import com.quanovo.webview.view.YsjkWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import app.AppTestRunner
import org.robolectric.Shadows.shadowOf

class TabHost : AppCompatActivity(), VisibilityManager.VisibilityListener {
    /**
     * Null until the fragment reports something, so asserting false later tells a report of false
     * apart from no report at all.
     */
    var visible: Boolean? = null
    override fun onVisibilityChanged(visible: Boolean) {
        this.visible = visible
    }
}

@RunWith(AppTestRunner::class)
class WebViewFragmentTest {

    @Test
    fun mainTabPageLoadsItsUrl_backUsesHistory_visibilityReachesTheHost() {
        val host = Robolectric.buildActivity(TabHost::class.java).setup().get()
        val fragment = WebViewFragment.newInstance("https://h5.example/index")
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val web = shadowOf(host.findViewById<YsjkWebView>(R.id.web_view_main))
        assertEquals("https://h5.example/index", web.lastLoadedUrl)

        assertFalse(fragment.canGoBackWebView())
        // canGoBackWebView both answers and acts: once the shadow allows history it returns true
        // and the shadow counts exactly one goBack call.
        web.setCanGoBack(true)
        assertTrue(fragment.canGoBackWebView())
        assertEquals(1, web.goBackInvocations)

        // The !! requires a delegate to exist once commitNow has attached the fragment; the false
        // it sends must arrive in host.visible through the listener interface.
        fragment.delegate!!.notifyVisibility(false)
        assertEquals(false, host.visible)
    }
}
