/*
 * Offers a web page's file request as a choice between camera and gallery, starting the chosen
 * activity on the host activity, so its result comes back through onActivityResult with
 * REQUEST_CAMERA or REQUEST_GALLERY.
 */
package webview.filechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import com.quanovo.webview.R;

import java.io.File;

/**
 * 网页选择文件：拍照 (1002) 或相册 (1000)，结果回到 FileChooserChromeClient.onActivityResult
 */
public class ChooserDialog {

    public interface PhotoCallback {
        void onPhotoReady(Uri uri);
    }

    public static final int REQUEST_GALLERY = 1000;
    public static final int REQUEST_CAMERA = 1002;

    public Activity activity;

    public ChooserDialog(Activity activity) {
        this.activity = activity;
    }

    public void showChooser(final WebChromeClient.FileChooserParams params,
                            DialogInterface.OnCancelListener cancelListener,
                            final PhotoCallback photoCallback) {
        String[] items = {activity.getString(R.string.jkwv_menu_take_photo), activity.getString(R.string.jkwv_menu_gallery)};
        // Picking an item dismisses the dialog without calling cancelListener, which runs only on
        // back or an outside tap.
        new AlertDialog.Builder(activity)
                .setItems(items, (dialog, which) -> {
                    // Item 0 is take photo, matching the order of items; any other choice opens
                    // the page's own chooser intent.
                    if (which == 0) {
                        takePhoto(photoCallback);
                    } else {
                        activity.startActivityForResult(params.createIntent(), REQUEST_GALLERY);
                    }
                })
                .setOnCancelListener(cancelListener)
                .show();
    }

    public void takePhoto(PhotoCallback photoCallback) {
        // Falls back to the internal cache when external storage is unavailable.
        File root = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        File dir = new File(root, "jkwv_photo");
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        // The authority and the file's directory must match the app's FileProvider declaration, or
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        // The URI is handed over before the camera starts, since the camera writes to it and the
        // result intent need not carry the image.
        photoCallback.onPhotoReady(uri);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }
}
