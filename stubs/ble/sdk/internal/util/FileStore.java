// Stand-in for the QN scale SDK's file access for the authorisation file: a path is either
// "file:///android_asset/<name>" (an app asset) or a plain file path; the copy fetched from the
// vendor's server is kept in the app's files dir.
package ble.sdk.internal.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileStore {
    private static final String ASSET = "file:///android_asset/";

    private static InputStream open(Context context, String path) throws IOException {
        if (path.startsWith(ASSET)) {
            return context.getAssets().open(path.substring(ASSET.length()));
        }
        return new FileInputStream(path);
    }

    public static boolean exists(Context context, String path) {
        try (InputStream in = open(context, path)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static String read(Context context, String path) {
        try (InputStream in = open(context, path)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static String getDefaultPath(Context context) {
        return new File(context.getFilesDir(), "qn_init_file.dat").getPath();
    }

    public static boolean write(Context context, String data) {
        try (OutputStream out = new FileOutputStream(getDefaultPath(context))) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean hasCachedConfig(Context context) {
        return new File(getDefaultPath(context)).exists();
    }
}
