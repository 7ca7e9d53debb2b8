/*
 * Base for chained WebView clients: logMessage logs under one fixed tag, and bindHost does nothing
 * unless overridden.
 */
package app.webview.client;

import android.webkit.WebViewClient;

import app.util.appinfo.DebugLog;
import app.webview.WebViewDelegate;

public class BaseWebViewClient extends WebViewClient {
    public void logMessage(String message){
        DebugLog.log("IWebViewClient",message);
    }

    public void bindHost(WebViewDelegate host){

    }
}
