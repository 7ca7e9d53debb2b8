/*
 * Keeps one PermissionSource in a static singleton; getChecker asks that source for its checker,
 * or returns PermissionChecker.EMPTY until setSource supplies one.
 */
package app.device.state;

import app.device.permission.PermissionChecker;

public class PermissionHolder {
    public static final PermissionHolder instance = new PermissionHolder();

    public static PermissionHolder getInstance() {
        return instance;
    }

    public PermissionSource source;

    public PermissionChecker getChecker() {
        return source == null ? PermissionChecker.EMPTY : source.getChecker();
    }

    public void setSource(PermissionSource source) {
        this.source = source;
    }
}
