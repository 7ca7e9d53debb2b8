/*
 * Checks whether permissions are already granted. Below Android 6.0 every permission counts as
 * granted, unless the build codename is "MNC".
 */
package app.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * 快捷的判断是否有权限
 **/
public class PermissionChecker {

    public static boolean hasPermission(Context context, String pm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !"MNC".equals(Build.VERSION.CODENAME)) {
            // 6.0之前版本默认有权限
            return true;
        }

        // If the check throws, the permission counts as granted.
        try {
            int result = ContextCompat.checkSelfPermission(context, pm);
            return result == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
        }

        return true;
    }

    public static boolean hasPermissions(Context context, String[] pms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !"MNC".equals(Build.VERSION.CODENAME)) {
            // 6.0之前版本默认有权限
            return true;
        }

        // Stops at the first denied permission. An empty array counts as granted, and exceptions
        // from the check are not caught here.
        boolean granted = true;
        for (String pm : pms) {
            granted = ContextCompat.checkSelfPermission(context, pm) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                break;
            }
        }
        return granted;
    }
}
