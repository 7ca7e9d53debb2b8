/*
 * Fans each WebViewClient callback out to an ordered list of BaseWebViewClient chain members. The
 * host constructor stores the host, adds four defaults and binds each one to it. The no-argument
 * constructor leaves the list empty and the host null, so addClients then binds clients to null.
 * Void callbacks reach every client in order. Boolean and response callbacks stop at the first
 * client that returns true or non-null, and one-answer requests (form resubmission, client
 * certificates, HTTP auth) go only to the last client. Several callbacks dispatch only on the API
 * levels that define them.
 */
package app.webview.client;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.webview.WebViewDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * WebViewClient的代理
 */
public class MultiWebViewClient extends WebViewClient {
    /**
     * Bound to each client through bindHost. It is null when the object is built with the
     * no-argument constructor.
     */
    public WebViewDelegate host;
    /**
     * Defaults come first, in the order initClients adds them, then clients from addClients, and
     * dispatch follows this order.
     */
    public List<BaseWebViewClient> clients = new ArrayList<>();

    public MultiWebViewClient() {
    }

    public static MultiWebViewClient create(WebViewDelegate host){
        return new MultiWebViewClient(host);
    }
    /**
     * Skips null entries and binds each client to the current host before appending it. A null or
     * empty list changes nothing, and it returns this for chaining.
     */
    public MultiWebViewClient addClients(List<BaseWebViewClient> clients){
        if(null != clients && clients.size() > 0){
            for (BaseWebViewClient client : clients) {
                if(null == client) continue;
                client.bindHost(host);
                this.clients.add(client);
            }
        }
        return this;
    }

    /**
     * Being final, it always runs as written from the constructor. The bind loop covers the whole
     * list, so a second call appends four more defaults and binds all clients again.
     */
    public final void initClients(){
        clients.add(new DefaultWebViewClient());
        clients.add(new ErrorWebViewClient());
        clients.add(new SslErrorWebViewClient());
        clients.add(new TelSchemeWebViewClient());
        for (BaseWebViewClient client : clients) {
            client.bindHost(host);
        }
    }

    public MultiWebViewClient(WebViewDelegate host) {
        this.host = host;

        initClients();
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (null != clients) {
            for (WebViewClient client : clients) {
                client.doUpdateVisitedHistory(view, url, isReload);
            }
        }
    }

    /**
     * Only the last client answers (an added client, else the last default): a message can be
     * sent once.
     */
    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        // The isEmpty check keeps get(size - 1) from reading index -1.
        if (null != clients && !clients.isEmpty()) {
            clients.get(clients.size() - 1).onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (null != clients) {
            for (WebViewClient client : clients) {
                client.onLoadResource(view, url);
            }
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        // Below API 23 no client is called.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (null != clients) {
                for (WebViewClient client : clients) {
                    client.onPageCommitVisible(view, url);
                }
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d("YsjkWebViewClient","onPageFinished: url is " + url);
        if (null != clients) {
            for (WebViewClient client : clients) {
                client.onPageFinished(view, url);
            }
        }
        // Runs after every client has handled the finished page, writing cookies from this load to
        // persistent storage.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d("YsjkWebViewClient","onPageStarted: url is " + url);
        if (null != clients) {
            for (WebViewClient client : clients) {
                client.onPageStarted(view, url, favicon);
            }
        }
    }

    /**
     * Only the last client answers, as for onFormResubmission: the request takes one answer.
     */
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if (null != clients && !clients.isEmpty()) {
            clients.get(clients.size() - 1).onReceivedClientCertRequest(view, request);
        }
    }

    @Deprecated
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d("YsjkWebViewClient","onReceivedError Deprecated: url is " + failingUrl);
        if (null != clients) {
            for (WebViewClient client : clients) {
                client.onReceivedError(view, errorCode, description, failingUrl);
            }
        }
    }

    /**
     * Only the last client answers the auth handler, as for onFormResubmission.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (null != clients && !clients.isEmpty()) {
            clients.get(clients.size() - 1).onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Skipped below API 23, so no client sees HTTP errors there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (null != clients) {
                for (WebViewClient client : clients) {
                    client.onReceivedHttpError(view, request, errorResponse);
                }
            }
        }
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if (null != clients) {
            for (WebViewClient client : clients) {
                client.onReceivedLoginRequest(view, realm, account, args);
            }
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every client sees the same handler. The default SslErrorWebViewClient cancels it, so any
        // client added through addClients runs after that cancel.
        if (null != clients) {
            for (WebViewClient client : clients) {
                client.onReceivedSslError(view, handler, error);
            }
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Below API 26 no client is asked and false is returned. Otherwise the first client
        // returning true ends the loop and reports the crash as handled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (null != clients) {
                for (WebViewClient client : clients) {
                    if(client.onRenderProcessGone(view, detail)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
        // Below API 27 no client is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (null != clients) {
                for (WebViewClient client : clients) {
                    client.onSafeBrowsingHit(view, request, threatType, callback);
                }
            }
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (null != clients) {
            for (WebViewClient client : clients) {
                client.onScaleChanged(view, oldScale, newScale);
            }
        }
    }

    @Deprecated
    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        if (null != clients) {
            for (WebViewClient client : clients) {
                client.onTooManyRedirects(view, cancelMsg, continueMsg);
            }
        }
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (null != clients) {
            for (WebViewClient client : clients) {
                client.onUnhandledKeyEvent(view, event);
            }
        }
    }

    @Deprecated
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (null != clients) {
            for (WebViewClient client : clients) {
                WebResourceResponse result = client.shouldInterceptRequest(view, url);
                if(null != result){
                    return result;
                }
            }
        }
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (null != clients) {
            for (WebViewClient client : clients) {
                // The first true wins: later clients are not asked, and true tells WebView the key
                // is handled.
                if(client.shouldOverrideKeyEvent(view, event)){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (null != clients) {
            for (WebViewClient client : clients) {
                // The first client returning true claims the URL and later clients are skipped.
                // False lets WebView load it.
                if(client.shouldOverrideUrlLoading(view, url)){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Below API 24 false is returned without asking any client. For a tel: link,
        // TelSchemeWebViewClient, the last default, returns true, so clients added by addClients
        // never see that link.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (null != clients) {
                for (WebViewClient client : clients) {
                    if(client.shouldOverrideUrlLoading(view, request)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Logs before the API check, so the URL is logged even when clients are skipped below API
        // 23.
        Log.d("YsjkWebViewClient","onReceivedError: url is " + request.getUrl());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (null != clients) {
                for (WebViewClient client : clients) {
                    client.onReceivedError(view, request, error);
                }
            }
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (null != clients) {
            for (WebViewClient client : clients) {
                // The first non-null response is served to the page, and later clients are not
                // asked.
                WebResourceResponse result = client.shouldInterceptRequest(view, request);
                if(null != result){
                    return result;
                }
            }
        }
        // No client supplied a response, so the base WebViewClient's result is used.
        return super.shouldInterceptRequest(view, request);
    }
}
