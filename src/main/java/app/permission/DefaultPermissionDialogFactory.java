/*
 * Builds the two default permission dialogs, used when PermissionRequester has no custom factory.
 * Both methods map the requested permissions to groups through PermissionUtils. They drop unmapped
 * permissions and duplicates while keeping first-seen order, add one description item per group
 * and log a tracking event.
 */
package app.permission;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.quanovo.support.permission.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 默认的权限提示Dialog生成类
 **/
public class DefaultPermissionDialogFactory extends PermissionDialogFactory {

    @Override
    public Dialog createPermissionDialog(Context context, String[] permissions, DialogInterface.OnClickListener listener) {
        GuidePermissionDialog dialog = new GuidePermissionDialog(context);
        dialog.setListener(listener);

        // 使用分组权限 把同一个组的权限申请合并显示定位到分组标题
        final int size = permissions.length;
        // permissions must be non-null here. E.g. fine location, coarse location and camera give
        // the groups [3, 9].
        List<Integer> pmGroup = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            int gid = PermissionUtils.getPermissionGroup(permissions[i]);
            if (gid == PermissionUtils.GROUP_NONE || pmGroup.contains(gid)) {
                continue;
            }
            pmGroup.add(gid);
        }

        String title = context.getString(R.string.support_perm_tip_title);

        PermissionGroupInfo[] infos = null;
        // With exactly one group, the title names that group; with several, the generic title
        // stays; with none, infos stays null.
        if (pmGroup.size() > 0) {
            if (pmGroup.size() == 1) {
                title = String.format(context.getString(R.string.support_perm_single_title), PermissionUtils.getGroupName(context, pmGroup.get(0)));
            }
            infos = new PermissionGroupInfo[pmGroup.size()];
            for (int i = 0; i < pmGroup.size(); i++) {
                infos[i] = PermissionUtils.getGroupInfo(context, pmGroup.get(i));
            }
        }

        dialog.setCancelText(android.R.string.cancel);
        dialog.setConfirmText(R.string.support_perm_continue_title);
        dialog.setTitleText(title);
        dialog.setItems(infos);
        // The event is recorded only if PermissionRequester has an event tracker set.
        PermissionRequester.onEvent(context, "quanovo_syspermion_guide_onload", null);
        return dialog;
    }

    @Override
    public Dialog createFailDialog(Context context, String appName, String[] permissions, DialogInterface.OnClickListener listener) {
        SuggestPermissionDialog dialog = new SuggestPermissionDialog(context);

        Resources res = context.getResources();

        String subtitle = "";
        PermissionGroupInfo[] infos = null;
        // A null permissions array leaves the subtitle as its empty initial value and the item
        // list null.
        if (permissions != null) {
            int size = permissions.length;
            List<Integer> pmGroup = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                int gid = PermissionUtils.getPermissionGroup(permissions[i]);
                if (gid == PermissionUtils.GROUP_NONE || pmGroup.contains(gid)) {
                    continue;
                }
                pmGroup.add(gid);
            }
            StringBuilder builder = new StringBuilder();
            if (pmGroup.size() > 0) {
                for (int i = 0; i < pmGroup.size(); i++) {
                    // The separator before the last name is support_permdesc_and and every earlier
                    // one is support_permdesc_and_sig. E.g. groups A, B, C give A, sig, B, and, C,
                    // while a single group gives only its name.
                    if (i > 0) {
                        if (i == pmGroup.size() - 1) {
                            builder.append(res.getString(R.string.support_permdesc_and));
                        } else {
                            builder.append(res.getString(R.string.support_permdesc_and_sig));
                        }
                    }
                    builder.append(PermissionUtils.getGroupName(context, pmGroup.get(i)));
                }
            }
            String groupNames = builder.toString();
            subtitle = res.getString(R.string.support_permission_request);
            try {
                // The template takes appName, the joined group names, then appName again. If
                // formatting throws, the unformatted template is kept.
                subtitle = String.format(subtitle, appName, groupNames, appName);
            } catch (Exception e) {}

            if (pmGroup.size() > 0) {
                infos = new PermissionGroupInfo[pmGroup.size()];
                for (int i = 0; i < pmGroup.size(); i++) {
                    // Uses the after-denial descriptions, not the ones shown before the request.
                    infos[i] = PermissionUtils.getFailGroupInfo(context, pmGroup.get(i));
                }
            }
        }

        dialog.setListener(listener);
        dialog.setCancelText(R.string.support_perm_think_more);
        dialog.setConfirmText(R.string.support_perm_go_setting);
        dialog.setSubtitle(subtitle);
        dialog.setItems(infos);

        PermissionRequester.onEvent(context, "quanovo_syspermion_fail_guide_onload", null);

        return dialog;
    }
}
