/*
 * Converts a gallery result into the Uri array the page's file callback expects, handling both
 * multi-select and single-item replies.
 */
package webview.filechooser;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * 相册多选结果交给网页
 */
public class MultiFileChooser {

    public ValueCallback<Uri[]> callback;

    public static MultiFileChooser create(Activity activity, ValueCallback<Uri[]> callback) {
        MultiFileChooser chooser = new MultiFileChooser();
        chooser.callback = callback;
        return chooser;
    }

    public void handleResult(int resultCode, Intent data) {
        if (callback == null) {
            return;
        }
        Uri[] uris = null;
        // Cancelled or empty results leave uris null, which WebView treats as a cancelled file
        // choice.
        if (resultCode == Activity.RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            // Multi-select results arrive as ClipData, and a single pick arrives only through
            // getData.
            if (clip != null) {
                uris = new Uri[clip.getItemCount()];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = clip.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                uris = new Uri[]{data.getData()};
            }
        }
        callback.onReceiveValue(uris);
    }
}
