/*
 * Embeds a web page in a tab: the delegate exists only between onViewCreated and onDestroyView,
 * and every other callback reaches it through a null-safe call.
 */
package com.quanovo.webview.page

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.core.view.VisibilityManager
import app.webview.WebViewDelegate
import com.quanovo.webview.R

/**
 * 主页面第一个标签的网页
 */
class WebViewFragment : Fragment() {

    /**
     * Null outside the view's lifetime, so late callbacks and back presses become no-ops.
     */
    var delegate: WebViewDelegate? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.jkwv_web_view, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host activity becomes the visibility listener only if it implements
        // VisibilityListener; otherwise null is passed.
        delegate = WebViewDelegate.create(view as ViewGroup)
            .setActivity(requireActivity())
            .parseArguments(arguments)
            .setListener(activity as? VisibilityManager.VisibilityListener)
            .setup()
    }

    /**
     * true：网页处理了返回
     */
    fun canGoBackWebView(): Boolean = delegate?.onFragmentBackPressed() ?: false

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        delegate?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        delegate?.onResume()
    }

    override fun onStop() {
        super.onStop()
        delegate?.onStop()
    }

    override fun onDestroyView() {
        delegate?.onDestroy()
        delegate?.webView?.destroy()
        // Cleared so that a recreated view builds a fresh delegate and the destroyed WebView is no
        // longer referenced.
        delegate = null
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun newInstance(url: String): WebViewFragment = WebViewFragment().apply {
            // Stored under intent_key_url, the same key that parseArguments receives from
            // WebViewActivity's intent extras.
            arguments = Bundle().apply { putString("intent_key_url", url) }
        }
    }
}
