/*
 * Implements PermissionChecker by forwarding requests to PermissionRequester and checks to
 * app.permission.PermissionChecker.hasPermissions, adding no logic of its own.
 */
package app.environment;

import android.content.Context;

import app.device.permission.PermissionChecker;
import app.permission.PermissionRequester;

public class PermissionHelper implements PermissionChecker {

    @Override
    public boolean requestPermissions(Context context, String[] permissions, Runnable allowed, Runnable denied) {
        // Return value and callback timing are those of PermissionRequester.requestPermissions unchanged.
        return PermissionRequester.requestPermissions(context, permissions, allowed, denied);
    }

    @Override
    public boolean checkPermissions(Context context, String[] permissions) {
        // The fully qualified name is needed because the simple name PermissionChecker here means
        // the imported interface this class implements.
        return app.permission.PermissionChecker.hasPermissions(context, permissions);
    }
}
