/*
 * Collects WebView launch options in a WebViewParam and starts WebViewActivity with them as intent
 * extras. withContext returns a new launcher bound to a context; URL and title setters must be
 * called on that launcher, and start last.
 */
package app.webview.builder

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.webview.WebViewParam
import com.quanovo.webview.page.WebViewActivity
import webview.titlebar.TitleBarConfig

class WebViewLauncherImpl : WebViewLauncher {
    private val options = WebViewParam()

    // 返回一个绑定了 context 的新实例
    fun withContext(context: Context): WebViewLauncherImpl {
        // The new launcher starts with fresh options, so anything set on the receiver is not
        // carried over.
        val launcher = WebViewLauncherImpl()
        launcher.context = context
        return launcher
    }

    /**
     * Calling start before this is set throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    override fun setUrl(url: String): WebViewLauncherImpl {
        options.url = url
        return this
    }

    fun loadUrl(url: String): WebViewLauncher {
        // Same as setUrlAndTitle with no title JSON.
        setUrlAndTitle(url, null)
        return this
    }

    fun setUrlAndTitle(url: String, titleJson: String?): WebViewLauncherImpl {
        options.url = url
        // 将传入的 JSON 解析为标题栏配置
        options.titleModel = TitleBarConfig.fromJson(titleJson)
        return this
    }


    override fun start() {
        // 比如跳转的时候参数不能为空
        if (options.url.isNullOrEmpty()) {
            throw NullPointerException("Start WebView activity with null url!")
        }
        // 尝试参数解析
        if (!options.domain.isNullOrEmpty()) {
            options.resolveDomain()
        }
        Intent(context, WebViewActivity::class.java).apply {
            // A non-Activity context needs a new task to start an Activity.
            if (context !is Activity) {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            putExtras(options.toBundle())
        }.also {
            context.startActivity(it)
        }
    }
}
