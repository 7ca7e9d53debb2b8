/*
 * Title and description pair shown for each permission group in the permission dialogs.
 */
package app.permission;

/**
 * 权限描述类
 **/
public class PermissionGroupInfo {
    // 权限标题(大众可理解)
    public String title;
    // 权限描叙
    public String description;

    public PermissionGroupInfo() {
    }

}
