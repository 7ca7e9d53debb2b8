/*
 * A chain member that only logs when a resource fails to load and does no other handling.
 */
package app.webview.client;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public class ErrorWebViewClient extends BaseWebViewClient {

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        logMessage("onReceivedError");
    }
}
