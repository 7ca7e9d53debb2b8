/*
 * Fans each WebChromeClient callback out to an ordered list of BaseChromeClient objects, so
 * separate features can each react to the same WebView events. The constructor stores the host,
 * then adds five built-in clients and attaches each one to that host. addClients appends further
 * clients after them, so the built-ins run first. Void callbacks reach every client in list order.
 * Callbacks that return a value stop at the first client that claims the event (true or non-null),
 * so later clients never see it, and permission requests go only to the last client.
 */
package app.webview.chrome;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.webview.WebViewDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards WebChromeClient callbacks to every registered client.
 */
public class MultiChromeClient extends WebChromeClient {
    /**
     * Handed to each client through attach. It must be set before initClients runs, which is why
     * the constructor assigns it first.
     */
    public WebViewDelegate host;
    /**
     * Dispatch follows list order: built-ins in the order initClients adds them, then clients from
     * addClients. The list is public and mutable, so callers can reorder or remove entries
     * directly.
     */
    public List<BaseChromeClient> clients = new ArrayList<>();

    public static MultiChromeClient create(WebViewDelegate host){
        return new MultiChromeClient(host);
    }
    /**
     * Skips null entries and attaches each client to the current host before appending it, so a
     * client is ready before it sees any callback. A null or empty list leaves the chain
     * unchanged. Returns this for chaining, as in create(host).addClients(list).
     */
    public MultiChromeClient addClients(List<BaseChromeClient> clients){
        if(null != clients && clients.size() > 0){
            for (BaseChromeClient client : clients) {
                if(null == client) continue;
                client.attach(host);
                this.clients.add(client);
            }
        }
        return this;
    }

    /**
     * Being final, it cannot be overridden, so the constructor's call always runs this body. The
     * attach loop walks the whole list, so a second call appends five more built-ins and attaches
     * every client, old and new, again.
     */
    public final void initClients(){
        clients.add(new FullscreenChromeClient());
        clients.add(new GeolocationChromeClient());
        clients.add(new FileChooserChromeClient());
        clients.add(new DialogChromeClient());
        clients.add(new VideoLoadingChromeClient());

        for (BaseChromeClient client : clients) {
            client.attach(host);
        }
    }

    public MultiChromeClient(WebViewDelegate host) {
        this.host = host;

        initClients();
    }

    public List<BaseChromeClient> getClients() {
        return clients;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // The first client that supplies a poster wins. If no client supplies one, null is
        // returned.
        if (null != clients) {
            for (BaseChromeClient client : clients) {
                Bitmap defaultVideoPoster = client.getDefaultVideoPoster();
                if(null != defaultVideoPoster){
                    return defaultVideoPoster;
                }
            }
        }
        return null;
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (null != clients) {
            for (BaseChromeClient client : clients) {
                View progress = client.getVideoLoadingProgressView();
                if(null != progress){
                    return progress;
                }
            }
        }
        return null;
    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        if (null != clients) {
            for (BaseChromeClient client : clients) {
                client.getVisitedHistory(callback);
            }
        }
    }

    @Override
    public void onCloseWindow(WebView window) {
        if (null != clients) {
            for (BaseChromeClient client : clients) {
                client.onCloseWindow(window);
            }
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        boolean ret = false;
        if (null != clients) {
            for (BaseChromeClient client : clients) {
                // Short-circuit: once a client returns true, the || skips the call for the
                // remaining clients. With clients A, B and C where B returns true, C is never
                // called and the result is true.
                ret = ret || client.onConsoleMessage(consoleMessage);
            }
        }
        return ret;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        boolean ret = false;
        if (null != clients) {
            for (BaseChromeClient client : clients) {
                // Same short-circuit: the first client returning true handles resultMsg, and later
                // clients are not asked.
                ret = ret || client.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }
        }
        return ret;
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        if (null != clients) {
            for (BaseChromeClient client : clients) {
                client.onGeolocationPermissionsHidePrompt();
            }
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (null != clients) {
            for (BaseChromeClient client : clients) {
                // All clients receive the same callback object, so whichever client invokes it
                // decides the origin's access.
                client.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        }
    }

    @Override
    public void onHideCustomView() {
        if (null != clients) {
            for (BaseChromeClient client : clients) {
                client.onHideCustomView();
            }
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        boolean ret = false;
        if (null != clients) {
            for (BaseChromeClient client : clients) {
                // A client returning true answers the JsResult itself, and the short-circuit keeps
                // later clients from also answering it.
                ret = ret || client.onJsAlert(view, url, message, result);
            }
        }
        return ret;
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        boolean ret = false;
        if (null != clients) {
            for (BaseChromeClient client : clients) {
                ret = ret || client.onJsBeforeUnload(view, url, message, result);
            }
        }
        return ret;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        boolean ret = false;
        if (null != clients) {
            for (BaseChromeClient client : clients) {
                ret = ret || client.onJsConfirm(view, url, message, result);
            }
        }
        return ret;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        boolean ret = false;
        if (null != clients) {
            for (BaseChromeClient client : clients) {
                // Same rule for prompts: the first client returning true answers the
                // JsPromptResult.
                ret = ret || client.onJsPrompt(view, url, message, defaultValue, result);
            }
        }
        return ret;
    }

    @Deprecated
    @Override
    public boolean onJsTimeout() {
        boolean ret = false;
        if (null != clients) {
            for (BaseChromeClient client : clients) {
                ret = ret || client.onJsTimeout();
            }
        }
        return ret;
    }

    /**
     * Only the last client (an added client, else the last built-in) grants or denies the request,
     * which takes one answer.
     */
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // The isEmpty check keeps get(size - 1) from reading index -1.
        if (null != clients && !clients.isEmpty()) {
            clients.get(clients.size() - 1).onPermissionRequest(request);
        }
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        if (null != clients) {
            for (BaseChromeClient client : clients) {
                client.onPermissionRequestCanceled(request);
            }
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (null != clients) {
            for (BaseChromeClient client : clients) {
                client.onProgressChanged(view, newProgress);
            }
        }
        // Clients run before the base WebChromeClient sees the progress value.
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        if (null != clients) {
            for (BaseChromeClient client : clients) {
                client.onReceivedIcon(view, icon);
            }
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (null != clients) {
            for (BaseChromeClient client : clients) {
                client.onReceivedTitle(view, title);
            }
        }
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        if (null != clients) {
            for (BaseChromeClient client : clients) {
                client.onReceivedTouchIconUrl(view, url, precomposed);
            }
        }
    }

    @Override
    public void onRequestFocus(WebView view) {
        if (null != clients) {
            for (BaseChromeClient client : clients) {
                client.onRequestFocus(view);
            }
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (null != clients) {
            for (BaseChromeClient client : clients) {
                // All clients see the same full-screen view and callback, in list order.
                client.onShowCustomView(view, callback);
            }
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        boolean ret = false;
        if (null != clients) {
            for (BaseChromeClient client : clients) {
                // The first client to return true takes filePathCallback, and later clients are
                // not called.
                ret = ret || client.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }
        }
        return ret;
    }
}
