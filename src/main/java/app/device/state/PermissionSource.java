/*
 * Supplies the PermissionChecker that PermissionHolder hands out.
 */
package app.device.state;

import app.device.permission.PermissionChecker;

public abstract class PermissionSource {
    public abstract PermissionChecker getChecker();
}
