/*
 * Hosts one web page inside an Activity: the host builds the delegate over a layout, then calls
 * setActivity and parseArguments before setup, because setup uses the Activity as context and
 * reads the parsed WebViewParam for the title bar and start URL. setup configures WebSettings,
 * wraps the chromeClients and webClients lists in multiplexing clients, registers a JavaScript
 * bridge object and loads the URL. After that the host forwards Activity events (back, result, new
 * intent, resume, stop, destroy) here, and the delegate passes them to every chrome client held by
 * chromeClientManager. Scripts sent back to the page go through evaluateJs, which moves to the UI
 * thread.
 */
package app.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.quanovo.webview.R;
import com.quanovo.webview.view.YsjkWebView;

import app.util.appinfo.DebugLog;
import app.util.appinfo.JsScripts;
import app.webview.bridge.HybridJsInjector;
import app.webview.chrome.BaseChromeClient;
import app.webview.chrome.MultiChromeClient;
import app.webview.client.BaseWebViewClient;
import app.webview.client.MultiWebViewClient;
import app.webview.core.ContextBinder;
import webview.titlebar.TitleBar;

import io.flutter.plugins.packageinfo.PackageInfoPlugin;

import java.util.ArrayList;
import java.util.List;

public class WebViewDelegate {

    /**
     * 渲染视图被隐藏或者显示的监听
     */
    public interface VisibilityListener {
        public void onVisibilityChanged(boolean visible);
    }

    public MultiWebViewClient webClientManager;

    public MultiChromeClient chromeClientManager;

    public TitleBar titleBarController;

    public YsjkWebView webView;

    /**
     * Chrome clients to install; setup hands this list to MultiChromeClient.addClients, so entries
     * must be added before setup runs.
     */
    public List<BaseChromeClient> chromeClients = new ArrayList<>();

    /**
     * Web view clients to install; like chromeClients, setup passes this list to
     * MultiWebViewClient.addClients, so fill it before setup.
     */
    public List<BaseWebViewClient> webClients = new ArrayList<>();

    public Activity activity;

    public VisibilityListener listener;

    public WebViewParam webParam;

    /**
     * No-op callback given to evaluateJavascript, so any value a script returns is discarded.
     */
    public ValueCallback evalCallback = new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String value) {
        }
    };
    public WebViewDelegate(ViewGroup wrapper) {
        // The wrapper layout must contain a view with id web_view_main; otherwise findViewById
        // returns null and setup fails on first use of webView.
        this.webView = wrapper.findViewById(R.id.web_view_main);
        this.titleBarController = new TitleBar(wrapper, this);
    }

    public void close() {
        log("close");
        // Needs setActivity to have run; with no Activity, getActivity returns null and finish
        // throws.
        getActivity().finish();
    }

    /**
     * Set Activity
     */
    public WebViewDelegate setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public static WebViewDelegate create(ViewGroup wrapper) {
        return new WebViewDelegate(wrapper);
    }

    /**
     * Precondition: call setActivity and parseArguments first; setup reads webParam.titleModel and
     * webParam.url, so without parseArguments it throws NullPointerException.
     */
    public WebViewDelegate setup() {
        // bind context
        new ContextBinder(getContext());

        // config webView
        configureSettings(webView);

        // set chrome client
        chromeClientManager = MultiChromeClient.create(this);
        // Clients are added to the manager before it is installed on the view, so the first page
        // events already reach them.
        chromeClientManager.addClients(chromeClients);
        webView.setWebChromeClient(chromeClientManager);

        // set web view client
        webClientManager = MultiWebViewClient.create(this);
        webClientManager.addClients(webClients);
        webView.setWebViewClient(webClientManager);

        // add js callback interface
        webView.addJavascriptInterface(new HybridJsInjector(this), "ysjkwebview");

        // set titlebar
        titleBarController.applyConfig(webParam.titleModel);

        // load url
        loadUrl(webParam.url);

        return this;
    }

    /**
     * 通知渲染视图可见或者被隐藏
     */
    public void notifyVisibility(boolean visible) {
        if (listener != null) {
            listener.onVisibilityChanged(visible);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The context is the Activity itself, so it is null until setActivity has run.
     */
    public Context getContext() {
        return activity;
    }

    public TitleBar getTitleBarController() {
        return titleBarController;
    }

    public YsjkWebView getWebView() {
        return webView;
    }

    public final void configureSettings(YsjkWebView wv) {
        WebSettings ws = wv.getSettings();

        ws.setPluginState(WebSettings.PluginState.ON);
        ws.setJavaScriptEnabled(true);                          // JS开启
        ws.setJavaScriptCanOpenWindowsAutomatically(true);      // JS自动打开窗口
        ws.setAllowFileAccess(true);                            // 文件读取权限
        ws.setAllowFileAccessFromFileURLs(true);                // 文件读取权限
        ws.setDatabaseEnabled(true);                            // WebStorage
        ws.setDomStorageEnabled(true);
        ws.setUseWideViewPort(true);                            // 设置支持viewport
        ws.setLoadWithOverviewMode(true);                       // 设置WebView可以自动缩放大小
        ws.setAppCacheEnabled(true);                            // 打开缓存功能
        ws.setDisplayZoomControls(false);                       // 不显示缩放控件

        // 静音背景的视频自动播放
        if (Build.VERSION.SDK_INT >= 17) {
            ws.setMediaPlaybackRequiresUserGesture(false);
        }

        // 不加载混合内容：HTTPS 页面不加载 HTTP 资源
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // WebView 调试：仅限可调试的构建
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of page contents turns on only when the app's ApplicationInfo
            // carries FLAG_DEBUGGABLE, and turns off otherwise.
            WebView.setWebContentsDebuggingEnabled(
                    (wv.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        // 安全的浏览
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A failure here is printed and ignored, so the remaining settings are still applied.
            try {
                ws.setSafeBrowsingEnabled(true);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setBuiltInZoomControls(false);
        ws.setSupportZoom(false);

        final String originUserAgent = ws.getUserAgentString();
        // The suffix is appended with no separator; for example "...Safari/537.36" becomes
        // "...Safari/537.36YSJKVersion/" followed by versionCode.
        ws.setUserAgentString(originUserAgent + "YSJKVersion/" + PackageInfoPlugin.versionCode);
    }

    /**
     * 暴露给JS接口使用，当产生JSBridge回调时，将回调JS方法执行
     *
     * @param javaScriptCode JS方法
     */
    public void evaluateJs(String javaScriptCode) {
        Log.e("WebViewDelegate", "loadJs javaScriptCode:" + javaScriptCode);
        // A null or empty script is logged and then dropped.
        if (TextUtils.isEmpty(javaScriptCode)) {
            return;
        }
        // evaluateJavascript has to run on the UI thread, while bridge callbacks arrive on a
        // WebView background thread, so the call is posted here.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(javaScriptCode, evalCallback);
            }
        });
    }

    /**
     * 加载URL，走到这个方法，会更新url
     *
     * @param url url
     */
    public void loadUrl(String url) {
        log("loadUrl url:" + url);

        if (TextUtils.isEmpty(url)) {
            return;
        }

        // The URL is passed to updateUrl before loading, so the view holds the new URL before any
        // page event for it arrives.
        updateUrl(url);

        this.webView.loadUrl(url);
    }

    public final void log(String msg) {
        DebugLog.log("WebViewDelegate", msg);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (chromeClientManager != null) {
            for (BaseChromeClient client : chromeClientManager.getClients()) {
                client.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Back is resolved in order: the page takes it if configured, otherwise history goes back,
     * otherwise the Activity closes; any exception in the first two steps falls through to close.
     */
    public void onBackPressed() {
        log("onBackPressed");

        try {
            if (webParam.isCatchBack()) {
                // When the title config sets catchBack, the page gets a "catchBack" callback with
                // empty callId and data, and the page decides what back does.
                evaluateJs(JsScripts.buildCallbackScript("catchBack", "", ""));
                return;
            }

            if (getWebView().canGoBack()) {
                getWebView().goBack();
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // 容灾：依旧关闭activity
        close();
    }

    /**
     * Detaches every chrome client, then releases the title bar and nulls it, so a repeated
     * onDestroy skips the release.
     */
    public void onDestroy() {
        if (chromeClientManager != null) {
            for (BaseChromeClient client : chromeClientManager.getClients()) {
                client.detach();
            }
        }

        if (titleBarController != null) {
            titleBarController.release();
            titleBarController = null;
        }
    }

    /**
     * Same order as onBackPressed, but it reports the outcome instead of closing: false tells the
     * fragment host to handle back itself.
     */
    public boolean onFragmentBackPressed() {
        log("onFragmentBackPressed");

        try {
            if (webParam.isCatchBack()) {
                evaluateJs(JsScripts.buildCallbackScript("catchBack", "", ""));
                return true;
            }

            if (getWebView().canGoBack()) {
                getWebView().goBack();
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public void onNewIntent(Intent intent) {
        if (chromeClientManager != null) {
            for (BaseChromeClient client : chromeClientManager.getClients()) {
                client.onNewIntent(intent);
            }
        }
    }

    public void onResume() {
        if (chromeClientManager != null) {
            for (BaseChromeClient client : chromeClientManager.getClients()) {
                client.onResume();
            }
        }
    }

    /**
     * On Activity stop the chrome clients get onPause, and then the page is sent the script from
     * buildResumeScript.
     */
    public void onStop() {
        if (chromeClientManager != null) {
            for (BaseChromeClient client : chromeClientManager.getClients()) {
                client.onPause();
            }
        }

        evaluateJs(JsScripts.buildResumeScript());
    }

    /**
     * 设置渲染视图可见或者被隐藏监听
     */
    public WebViewDelegate setListener(VisibilityListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Must run before setup; a null bundle gives a param whose url and titleModel are null.
     */
    public WebViewDelegate parseArguments(Bundle arguments) {
        this.webParam = WebViewParam.parse(arguments);
        return this;
    }

    public void updateUrl(String url) {
        log("updateUrl url:" + url);
        webView.updateUrl(url);
    }

}
