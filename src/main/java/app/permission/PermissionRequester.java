/*
 * Entry point for runtime permission requests and their dialogs. requestPermissions checks with
 * PermissionChecker; if anything is missing, it hands PermissionOptions and a callback to
 * PermissionActivity, which later calls onGranted or onDenied. The dialog helpers use the static
 * permissionDialogFactory when it is set and DefaultPermissionDialogFactory otherwise. onEvent
 * forwards analytics to the static eventTracker.
 */
package app.permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.quanovo.support.permission.PermissionActivity;
import com.quanovo.support.permission.PermissionOptions;
import com.quanovo.support.permission.R;

import app.module.ModuleMeta;
import app.module.ModuleRegistry;

/**
 * 权限申请类
 **/
public class PermissionRequester {

    /**
     * Both hooks are process-wide, and volatile makes a value set on one thread visible to the
     * others.
     */
    public static volatile EventTracker eventTracker;
    public static volatile PermissionDialogFactory permissionDialogFactory;

    public static class PermissionRequestBuilder {

        public PermissionOptions options;

        public PermissionRequestBuilder() {
            options = new PermissionOptions();
        }

        /**
         * 填入要申请的权限列表
         */
        public PermissionRequestBuilder permissions(String... pms) {
            options.setPermissions(pms);
            return this;
        }

        /**
         * 开始请求
         */
        public void request(Context context, PermissionCallback callback) {
            // The callback is handed to PermissionActivity before the activity is started.
            PermissionActivity.setResultCallback(callback);
            PermissionActivity.start(context, options, false, false);
        }
    }

    /**
     * When every permission is already held, this runs onGranted synchronously and returns true.
     * Otherwise it starts a request and returns false, and the runnables run later from the
     * callback. Either runnable may be null.
     */
    public static boolean requestPermissions(Context context, String[] permissions, final Runnable onGranted, final Runnable onDenied) {

        if (!PermissionChecker.hasPermissions(context, permissions)) {
            PermissionRequestBuilder builder = new PermissionRequestBuilder();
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

    synchronized static public String getAppName(Context context) {
        ModuleMeta appMeta = ModuleRegistry.Companion.getInstance().findMeta();
        // Returns null when ModuleRegistry finds no meta.
        if (appMeta == null) return null;
        return appMeta.getName();
    }

    public static void openAppSettings(Context ctx) {
        try {
            String packageName = ctx.getPackageName();
            Intent intent = new Intent();
            // NEW_TASK lets this start from a non-Activity context such as the application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Opens the system details screen for this app's own package; any failure is printed
            // and ignored.
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
            ctx.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将不可操作的权限申请提示对话框展示出来
     */
    public static void showFailDialog(Context context, String appName, String[] permissions, DialogInterface.OnClickListener listener) {
        // Any context other than an Activity shows nothing. A missing app name falls back to the
        // registry name, then to a default string resource.
        if (!(context instanceof Activity)) {
            return;
        }
        if (TextUtils.isEmpty(appName)) {
            appName = getAppName(context);
            if (TextUtils.isEmpty(appName)) {
                appName = context.getString(R.string.support_perm_default_app_name);
            }
        }
        Dialog dialog =
                permissionDialogFactory != null ?
                        permissionDialogFactory.createFailDialog(context, appName, permissions, listener) :
                        new DefaultPermissionDialogFactory().createFailDialog(context, appName, permissions, listener);
        dialog.show();
    }

    /**
     * 将权限申请提示对话框展示出来
     */
    public static void showPermissionDialog(Context context, String[] permissions, DialogInterface.OnClickListener listener) {
        // Non-Activity contexts are ignored, as in showFailDialog.
        if (!(context instanceof Activity)) {
            return;
        }
        Dialog dialog =
                permissionDialogFactory != null ?
                        permissionDialogFactory.createPermissionDialog(context, permissions, listener) :
                        new DefaultPermissionDialogFactory().createPermissionDialog(context, permissions, listener);
        dialog.show();
    }

    public static void onEvent(Context context, String action, String label) {
        try {
            // Reading the field once into a local keeps the null check and the call on the same
            // tracker. Exceptions from the tracker are swallowed.
            EventTracker tracker = eventTracker;
            if (tracker != null) {
                tracker.onEvent(context, action, label);
            }
        } catch (Exception e) {
        }
    }
}
