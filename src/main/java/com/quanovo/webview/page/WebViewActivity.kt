/*
 * Full-screen host for a web page: builds a WebViewDelegate over the content view from the launch
 * extras and forwards each lifecycle, back and result event to it.
 */
package com.quanovo.webview.page

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import app.webview.WebViewDelegate
import com.quanovo.webview.R

/**
 * 网页页面，由 WebViewLauncherImpl 启动（intent_key_url / intent_key_domain / intent_key_title）
 */
class WebViewActivity : AppCompatActivity() {

    lateinit var delegate: WebViewDelegate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.jkwv_web_view)
        // Built after setContentView, so the layout's views exist when the delegate attaches to
        // the content root.
        delegate = WebViewDelegate.create(findViewById<ViewGroup>(android.R.id.content))
            .setActivity(this)
            .parseArguments(intent.extras)
            .setup()
    }

    override fun onBackPressed() {
        // super is not called, so back never finishes the activity here; the delegate decides.
        delegate.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        delegate.onActivityResult(requestCode, resultCode, data)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        delegate.onNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        delegate.onResume()
    }

    override fun onStop() {
        super.onStop()
        delegate.onStop()
    }

    override fun onDestroy() {
        // The delegate is torn down before its WebView is destroyed, and both happen before
        // super.onDestroy.
        delegate.onDestroy()
        delegate.webView.destroy()
        super.onDestroy()
    }
}
