/*
 * Serves HTML file inputs: onShowFileChooser stores the page's callback and opens ChooserDialog,
 * which reports a camera output URI through onPhotoReady and starts an activity. WebViewDelegate
 * forwards onActivityResult here, where the request code picks a handler that answers the stored
 * callback and clears it, so each callback is answered once. There are two slots:
 * filePathCallbacks for Uri arrays and fileCallback for a single Uri. onCancel answers both with
 * null.
 */
package app.webview.chrome;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import webview.filechooser.ChooserDialog;
import webview.filechooser.MultiFileChooser;
import webview.filechooser.SingleFileChooser;

public class FileChooserChromeClient extends BaseChromeClient implements DialogInterface.OnCancelListener,
        ChooserDialog.PhotoCallback {

    /**
     * Output URI reported by ChooserDialog, read by both camera handlers when the result arrives.
     */
    public Uri cameraUri;

    @Override
    public void onPhotoReady(Uri uri) {
        this.cameraUri = uri;
    }

    /**
     * 主要处理文件选择后
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes not listed are ignored, and the stored callbacks stay pending.
        switch (requestCode) {
            case 1003:
                handleSingleCameraResult(resultCode, data);
                break;
            case ChooserDialog.REQUEST_CAMERA:
                handleCameraResult(resultCode, data);
                break;
            case 1001:
                handlePickerResult(resultCode, data);
                break;
            case ChooserDialog.REQUEST_GALLERY:
                handleChooserResult(resultCode, data);
                break;
        }
    }

    public final void handleCameraResult(int resultCode, Intent data) {
        if (filePathCallbacks == null) {
            return;
        }

        // A result other than RESULT_OK drops the camera URI, so the page receives null, which
        // means nothing was chosen.
        if (resultCode != Activity.RESULT_OK) {
            cameraUri = null;
        }

        filePathCallbacks.onReceiveValue(cameraUri == null ? null : new Uri[]{cameraUri});
        filePathCallbacks = null;
    }

    public ValueCallback<Uri[]> filePathCallbacks;

    public final void handleChooserResult(int resultCode, Intent data) {
        // MultiFileChooser turns the result into the answer for the stored callback, and the field
        // is cleared afterwards.
        MultiFileChooser.create(getActivity(), filePathCallbacks).handleResult(resultCode, data);
        filePathCallbacks = null;
    }

    public ValueCallback<Uri> fileCallback;

    public final void handleSingleCameraResult(int resultCode, Intent data) {
        if (fileCallback == null) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            cameraUri = null;
        }

        fileCallback.onReceiveValue(cameraUri);
        fileCallback = null;
    }

    public final void handlePickerResult(int resultCode, Intent data) {
        SingleFileChooser.create(getActivity(), fileCallback).handleResult(resultCode, data);
        fileCallback = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }

        if (filePathCallbacks != null) {
            filePathCallbacks.onReceiveValue(null);
            filePathCallbacks = null;
        }
    }

    /**
     * Invoked by Android WebView when a file input control is clicked
     */
    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {

        // A callback still pending from an earlier chooser is answered with null before it is
        // replaced, because WebView expects every callback to get a value.
        if (filePathCallbacks != null) {
            filePathCallbacks.onReceiveValue(null);
        }

        filePathCallbacks = filePathCallback;
        new ChooserDialog(getActivity()).showChooser(fileChooserParams, this, this);
        // Returning true tells WebView that this class now owns the callback.
        return true;
    }

}
