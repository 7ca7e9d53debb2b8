/*
 * Hands an activity's single-pick result to the web page through the Uri callback stored by
 * create; with no callback, handleResult does nothing.
 */
package webview.filechooser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * 单选结果交给网页
 */
public class SingleFileChooser {

    public ValueCallback<Uri> callback;

    public static SingleFileChooser create(Activity activity, ValueCallback<Uri> callback) {
        SingleFileChooser chooser = new SingleFileChooser();
        chooser.callback = callback;
        return chooser;
    }

    public void handleResult(int resultCode, Intent data) {
        if (callback == null) {
            return;
        }
        // Any result other than RESULT_OK, or a null intent, still calls back, but with null
        // instead of a Uri.
        callback.onReceiveValue(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
    }
}
