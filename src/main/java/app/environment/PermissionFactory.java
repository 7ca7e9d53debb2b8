/*
 * Supplies the permission checker for this package: each getChecker call returns a new
 * PermissionHelper.
 */
package app.environment;

import app.device.state.PermissionSource;
import app.device.permission.PermissionChecker;

public class PermissionFactory extends PermissionSource {
    @Override
    public PermissionChecker getChecker() {
        return new PermissionHelper();
    }
}
