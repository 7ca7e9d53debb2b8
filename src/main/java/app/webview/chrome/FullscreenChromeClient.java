/*
 * Shows full-screen content from the page: onShowCustomView adds the supplied view to the web
 * view's parent at full size and hides the web view, and onHideCustomView reverses this and
 * notifies the callback. Only one custom view exists at a time.
 */
package app.webview.chrome;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

public class FullscreenChromeClient extends BaseChromeClient {

    public static final FrameLayout.LayoutParams FULLSCREEN_PARAMS = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

    public View customView;

    public WebChromeClient.CustomViewCallback customViewCallback;

    @Override
    public void onHideCustomView() {
        hideCustomView();
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        showCustomView(view, callback);
    }

    public void hideCustomView() {
        if (customView == null) {
            return;
        }
        // Hide the custom view.
        customView.setVisibility(View.GONE);

        // Remove the custom view from its container.
        final ViewGroup rootView = (ViewGroup) getWebView().getParent();
        if (rootView != null) {
            rootView.removeView(customView);
        }
        // Cleared before the callback runs, so a show request made from inside onCustomViewHidden
        // is not refused.
        customView = null;

        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }

        // Show the content view.
        getWebView().setVisibility(View.VISIBLE);
    }

    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // If a view already exists then immediately terminate the new one
        if (customView != null) {
            // A second request while one view is showing is refused at once, and its callback is
            // told the view is already hidden.
            callback.onCustomViewHidden();
            return;
        }

        customView = view;
        customViewCallback = callback;

        final ViewGroup rootView = (ViewGroup) getWebView().getParent();
        // The web view's parent must be a ViewGroup; the shared FULLSCREEN_PARAMS fill it at
        // match_parent and centered.
        rootView.addView(view, FULLSCREEN_PARAMS);
        getWebView().setVisibility(View.GONE);
        rootView.setVisibility(View.VISIBLE);
        rootView.bringToFront();
    }
}
