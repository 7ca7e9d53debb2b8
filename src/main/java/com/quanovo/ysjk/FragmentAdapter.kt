package com.quanovo.ysjk

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.privacy.MainPageUrlProvider
import app.route.host.RouteFragmentBuilder
import com.quanovo.webview.page.WebViewFragment

class FragmentAdapter(activity:FragmentActivity):FragmentStateAdapter(activity){
    private val mainPageUrl = MainPageUrlProvider.instance.getIndexPageUrl()

    /**
     * Created once, so MainActivity can forward results and back presses to the same instance the
     * pager shows. A recreated activity's pager shows the fragment its manager restored, so that
     * one is taken.
     */
    var webViewFragment: WebViewFragment = activity.supportFragmentManager.fragments.filterIsInstance<WebViewFragment>()
        .firstOrNull() ?: WebViewFragment.newInstance(mainPageUrl)
        private set

    private val fragments:Array<Fragment> =
        arrayOf(
            webViewFragment,
            RouteFragmentBuilder().apply { setRouteName("ble") }.build()
        )

    override fun createFragment(position: Int): Fragment {
        return fragments[position]
    }
    /**
     * Must equal the size of fragments, because createFragment indexes that array directly.
     */
    override fun getItemCount(): Int {
        return 2
    }
}
