/*
 * Transparent intermediary activity that requests the runtime permissions named in the
 * PermissionOptions from its start intent, and reports the outcome through a static
 * PermissionCallback. onCreate collects the permissions not yet granted and finishes with success
 * if none remain. Otherwise it either shows an explanation dialog first or requests them directly,
 * and the system answer arrives in onRequestPermissionsResult. Denials pass through handleDenied,
 * which shows a settings suggestion dialog or reports onDenied at once. setResultCallback must be
 * called before start, and onDestroy clears the callback, so each callback serves one request.
 */
package com.quanovo.support.permission;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.permission.PermissionCallback;
import app.permission.PermissionChecker;
import app.permission.PermissionPrefs;
import app.permission.PermissionRequester;
import app.permission.PermissionUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * 申请权限的中介Activity
 */
public final class PermissionActivity extends BasePermissionActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Static so the callback set before start reaches the new activity instance; all instances
     * share it.
     */
    public static PermissionCallback resultCallback;
    public PermissionOptions options;
    public boolean showRational;
    public boolean showSuggest;
    /**
     * Created lazily by the dialog's negative button or by the permission result; handleDenied and
     * onSuggestDialogClick read it.
     */
    public List<String> deniedPermissions;

    /**
     * Only the permissions from options that were not granted when onCreate ran; only these are
     * requested from the system.
     */
    public List<String> pendingPermissions;

    public static void start(Context context, PermissionOptions options, boolean showRational, boolean showSuggest) {
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra("options", options);
        intent.putExtra("show_rational", showRational);
        intent.putExtra("show_suggest", showSuggest);

        // An Application context has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (context instanceof Application)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void setResultCallback(PermissionCallback callback) {
        resultCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.support_perm_transparent_activity);

        Intent intent = this.getIntent();
        if (intent != null) {
            options = intent.getParcelableExtra("options");
            showRational = intent.getBooleanExtra("show_rational", false);
            showSuggest = intent.getBooleanExtra("show_suggest", false);
        }

        // With no options there is nothing to request; the activity closes without animation, and
        // no callback method is called.
        if (options == null) {
            Log.e("PermissionActivity", "There is no PermissionOptions !");
            this.finish();
            overridePendingTransition(0, 0);
            return;
        }

        String[] permissions = options.getPermissions();
        pendingPermissions = new LinkedList<>();
        boolean hasRational = false;
        // A missing permission sets hasRational when the system asks for a rationale, or when
        // PermissionPrefs returns false for its group. For example, a group never saved as
        // accepted forces the explanation dialog.
        for (String permission : permissions) {
            boolean checkResult = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
            if (!checkResult) {
                pendingPermissions.add(permission);
                boolean rational = ActivityCompat.shouldShowRequestPermissionRationale(PermissionActivity.this, permission);
                boolean notSaved = !PermissionPrefs.getGroupPermission(this, PermissionUtils.getPermissionGroup(permission));
                if (rational || notSaved) {
                    hasRational = true;
                }
            }
        }
        // Everything is already granted, so success is reported without any prompt.
        if (pendingPermissions.size() == 0) {
            finishWithSuccess();
            return;
        }

        if (hasRational || showRational) {
            PermissionRequester.showPermissionDialog(
                    this,
                    pendingPermissions.toArray(new String[pendingPermissions.size()]),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Stores true for each pending permission's group, so the prefs
                                // check alone no longer forces the dialog on later launches. It
                                // then requests with code 0x1001, which onRequestPermissionsResult
                                // matches.
                                case DialogInterface.BUTTON_POSITIVE: {
                                    for (String s : pendingPermissions) {
                                        int group = PermissionUtils.getPermissionGroup(s);
                                        PermissionPrefs.saveGroupPermission(PermissionActivity.this, group, true);
                                    }
                                    ActivityCompat.requestPermissions(PermissionActivity.this
                                            , pendingPermissions.toArray(new String[pendingPermissions.size()])
                                            , 0x1001);
                                    break;
                                }
                                // Every permission from options is added to deniedPermissions,
                                // including ones already granted, before handleDenied runs.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    if (deniedPermissions == null) {
                                        deniedPermissions = new LinkedList<>();
                                    }
                                    for (String permission : options.getPermissions()) {
                                        deniedPermissions.add(permission);
                                    }
                                    handleDenied();
                                    break;
                            }
                        }
                    }
            );
        } else {
            ActivityCompat.requestPermissions(PermissionActivity.this
                    , pendingPermissions.toArray(new String[pendingPermissions.size()])
                    , 0x1001);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static callback stops it from being held after the activity is gone; a
        // later start needs setResultCallback again.
        resultCallback = null;
    }

    /**
     * Overridden without calling super, so nothing is written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Finishes first, then passes the full list from options to onGranted, not just the
     * permissions that were requested.
     */
    public final void finishWithSuccess() {
        this.finish();
        overridePendingTransition(0, 0);
        if (resultCallback != null) {
            resultCallback.onGranted(options.getPermissions());
        }
    }

    /**
     * deniedPermissions must be non-null here; both callers add to it before calling.
     */
    public final void handleDenied() {
        if (showSuggest) {
            // show dialog
            String[] deniedPermissionArray = deniedPermissions.toArray(new String[deniedPermissions.size()]);
            PermissionRequester.showFailDialog(
                    this, "", deniedPermissionArray,
                    (dialog, which) -> onSuggestDialogClick(deniedPermissionArray, dialog, which)
            );
        } else {
            // denied callback
            this.finish();
            overridePendingTransition(0, 0);
            if (resultCallback != null) {
                resultCallback.onDenied(deniedPermissions.toArray(new String[deniedPermissions.size()]));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions
            , int[] grantResults) {

        // grantResults is ignored. Every permission in options is checked again with
        // PermissionChecker, and a permit or deny event is logged for each one.
        if (requestCode == 0x1001) {
            boolean allGranted = true;
            try {
                for (String permission : options.getPermissions()) {
                    if (PermissionChecker.hasPermission(PermissionActivity.this, permission)) {
                        Log.i("PermissionActivity", "request permission result：" + permission + " granted!");
                        PermissionRequester.onEvent(this,"quanovo_syspermion_permit", permission);
                    } else {
                        allGranted = false;
                        Log.i("PermissionActivity", "request permission result：" + permission + " not granted!");
                        PermissionRequester.onEvent(this,"quanovo_syspermion_deny", permission);
                        if (deniedPermissions == null) {
                            deniedPermissions = new LinkedList<>();
                        }
                        deniedPermissions.add(permission);
                    }
                }
            } catch (Throwable e) {
                // a failure while checking keeps the result collected so far
            }
            // One missing permission is enough to take the denial path. For example, two of three
            // granted still calls handleDenied, with only the third in deniedPermissions.
            if (allGranted) {
                finishWithSuccess();
            } else {
                handleDenied();
            }
        }
    }


    /**
     * The positive button opens the app settings. Any other button stores false for each denied
     * group, so the prefs check in onCreate keeps forcing the explanation dialog. Both paths then
     * finish and report onDenied, even after settings were opened.
     */
    private void onSuggestDialogClick(String[] deniedPermissionArray, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // open setting
            PermissionRequester.openAppSettings(this);
        } else {
            // save permission deny group
            for (int i = 0; i < deniedPermissionArray.length; i++) {
                int group = PermissionUtils.getPermissionGroup(deniedPermissionArray[i]);
                PermissionPrefs.saveGroupPermission(this, group, false);
            }
        }
        this.finish();
        overridePendingTransition(0, 0);
        if (resultCallback != null) {
            resultCallback.onDenied(deniedPermissions.toArray(new String[deniedPermissions.size()]));
        }
    }


}
