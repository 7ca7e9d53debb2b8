/*
 * Base for the chrome clients combined by MultiChromeClient: attach sets the delegate that
 * getActivity and getWebView go through, detach clears it, and the empty hooks receive Activity
 * events that WebViewDelegate forwards.
 */
package app.webview.chrome;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.webview.WebViewDelegate;

public class BaseChromeClient extends WebChromeClient {

    public WebViewDelegate delegate;

    public Activity getActivity() {
        return getDelegate().getActivity();
    }

    public WebViewDelegate getDelegate() {
        return delegate;
    }

    public WebView getWebView() {
        return getDelegate().getWebView();
    }

    /**
     * After detach, getActivity and getWebView throw NullPointerException.
     */
    public void detach() {
        delegate = null;
    }

    public void attach(WebViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent){

    }

    public void onResume() {

    }

    public void onPause() {

    }
}
