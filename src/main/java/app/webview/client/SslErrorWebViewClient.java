/*
 * Cancels every SSL error instead of proceeding, and logs the error when one is given.
 */
package app.webview.client;

import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;


public class SslErrorWebViewClient extends BaseWebViewClient {
    public static void handleSslError(WebView view, SslErrorHandler handler, SslError error){
        // With no handler there is nothing to answer.
        if(handler == null){
            return;
        }
        // Cancelling stops the load that hit the certificate error.
        handler.cancel();

    }
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if(null != error) {
            Log.d("SslErrorClient",error.toString());
        }
        handleSslError(view,handler,error);
    }
}
