/*
 * Result callback for a permission request, split into granted and denied permission arrays.
 */
package app.permission;

public interface PermissionCallback {
    void onGranted(String[] pmSuccess);

    void onDenied(String[] pmFail);
}
