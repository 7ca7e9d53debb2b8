package app.permission;

import android.content.Context;

public class PermissionRequester2 {


    /**
     * Returns true only when every permission is already held; onGranted then runs right away, on
     * the caller's thread. Otherwise it starts a request and returns false, and one of the
     * runnables runs later. Either runnable may be null.
     */
    public static boolean requestPermissions(Context context, String[] permissions, final Runnable onGranted, final Runnable onDenied) {

        if (!PermissionChecker.hasPermissions(context, permissions)) {
            PermissionRequester.PermissionRequestBuilder builder = new PermissionRequester.PermissionRequestBuilder();
            builder.permissions(permissions);
            builder.request(context, new PermissionCallback() {
                @Override
                public void onGranted(String[] permissions) {
                    if (onGranted != null) {
                        onGranted.run();
                    }
                }

                @Override
                public void onDenied(String[] permissions) {
                    if (onDenied != null) {
                        onDenied.run();
                    }
                }
            });
            return false;
        } else {
            if (onGranted != null) {
                onGranted.run();
            }
            return true;
        }

    }
}
