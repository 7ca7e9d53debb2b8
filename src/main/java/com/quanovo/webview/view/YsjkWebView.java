/*
 * WebView subclass that also keeps the page address last given to updateUrl in a public field.
 */
package com.quanovo.webview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class YsjkWebView extends WebView {

    public String currentUrl;

    public YsjkWebView(Context context) {
        super(context);
    }

    /**
     * The attribute-set constructor lets layouts inflate this view from XML.
     */
    public YsjkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YsjkWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void updateUrl(String url) {
        this.currentUrl = url;
    }
}
