/*
 * Adds no behavior, so as a chain member it keeps every WebViewClient default.
 */
package app.webview.client;

public class DefaultWebViewClient extends BaseWebViewClient {

    public DefaultWebViewClient(){
    }

}
