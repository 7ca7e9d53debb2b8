/*
 * Declares how permissions are checked: requestPermissions takes the permission names plus granted
 * and denied callbacks, and checkPermissions only tests them; both answer with a boolean.
 */
package app.device.permission;

import android.content.Context;

/**
 * 权限检查
 */
public interface PermissionChecker {

    /**
     * Fallback that PermissionHolder returns when no source is set; it answers false and runs
     * neither callback.
     */
    PermissionChecker EMPTY = new PermissionChecker() {
        @Override
        public boolean requestPermissions(final Context context, final String[] permissions, final Runnable granted, Runnable denied) {
            return false;
        }

        @Override
        public boolean checkPermissions(Context context, String[] permissions) {
            return false;
        }
    };

    boolean requestPermissions(final Context context, final String[] permissions, Runnable granted, Runnable denied);

    boolean checkPermissions(final Context context, final String[] permissions);
}
