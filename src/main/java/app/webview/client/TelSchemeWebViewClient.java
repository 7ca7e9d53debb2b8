/*
 * Intercepts tel: links. shouldOverrideUrlLoading logs each URL, and handleTelScheme passes tel:
 * URIs to TelSchemeHandler instead of letting WebView load them.
 */
package app.webview.client;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.tencent.mars.xlog.CCLogger;

import app.scheme.handlers.TelSchemeHandler;
import app.scheme2.SchemeRequest;

public class TelSchemeWebViewClient extends BaseWebViewClient {
    public final boolean handleTelScheme(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        // equals is case-sensitive and accepts a null scheme, so "TEL" or a relative URI with no
        // scheme returns false.
        if (!"tel".equals(scheme)) {
            return false;
        }
        SchemeRequest.Builder b = new SchemeRequest.Builder();
        b.setContext(view.getContext());
        b.setUri(uri);
        new TelSchemeHandler().handle(b.build());
        // Returns true regardless of what the handler does, so WebView does not load the tel: URI.
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        CCLogger.d("ShouldOverrideUrlLoadingClient","shouldOverrideUrlLoading---> request uri is " + request.getUrl().toString());
        // Handle tel: URL scheme.
        if (handleTelScheme(view, request)) {
            return true;
        }

        return super.shouldOverrideUrlLoading(view, request);

    }
}
