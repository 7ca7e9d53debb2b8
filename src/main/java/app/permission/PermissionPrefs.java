/*
 * Reads and writes boolean flags in SharedPreferences. The group helpers keep one flag per
 * permission group in the file "default_settings", under the key "perm-group-" plus the id, for
 * example "perm-group-3" for group 3. Exceptions are caught and printed instead of thrown.
 */
package app.permission;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

public class PermissionPrefs {
    /**
     * If the lookup throws, defValue is returned.
     */
    public static boolean getBooleanPref(@NonNull Context context, @NonNull String prefName, @NonNull String key, @NonNull boolean defValue) {
        boolean value = false;
        try {
            SharedPreferences preferences = context.getSharedPreferences(prefName, 0);
            if (preferences != null) {
                value = preferences.getBoolean(key, defValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
            value = defValue;
        }
        return value;
    }

    /**
     * A group that was never saved reads as false.
     */
    public static boolean getGroupPermission(Context context, int groupId) {
        return getBooleanPref(context, "default_settings",
                "perm-group-" + groupId,
                false);
    }

    public static void putBooleanPref(@NonNull Context context, @NonNull String prefName, @NonNull String key, @NonNull boolean value) {
        try {
            // An empty key or file name skips the write without any error. apply() updates the
            // in-memory values at once and writes to disk in the background.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(prefName)) {
                SharedPreferences preferences = context.getSharedPreferences(prefName, 0);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(key, value);
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveGroupPermission(Context context, int groupId, boolean isGranted) {
        putBooleanPref(context, "default_settings", "perm-group-" + groupId, isGranted);
    }
}
