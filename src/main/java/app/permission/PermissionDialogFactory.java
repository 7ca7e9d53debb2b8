package app.permission;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 权限申请Dialog的生成类
 **/
public abstract class PermissionDialogFactory {

    /**
     * 创建权限提示Dialog
     */
    public abstract Dialog createPermissionDialog(Context context, final String[] permissions, DialogInterface.OnClickListener listener);

    /**
     * 创建权限拒绝后提示打开设置界面的Dialog
     */
    public abstract Dialog createFailDialog(Context context, String appName, String[] permissions, DialogInterface.OnClickListener listener);


}
