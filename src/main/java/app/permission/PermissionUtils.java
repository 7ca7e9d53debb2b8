/*
 * Maps Android runtime permissions to nine display groups and turns a group id into localized
 * text. getPermissionGroup gives a permission's group, or GROUP_NONE for anything unlisted.
 * getGroupName supplies the short name used in dialog titles and joined lists. getGroupInfo gives
 * the title and description shown before a request, and getFailGroupInfo those shown after a
 * denial. The ids are plain ints matched by switch, so a new group needs a case in all four
 * methods.
 */
package app.permission;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import com.quanovo.support.permission.R;

/**
 * 权限工具类
 **/
public class PermissionUtils {
    /**
     * GROUP_NONE marks a permission with no group, and the default dialog factory skips it, so
     * such permissions get no item there.
     */
    public static final int GROUP_NONE = 0;
    public static final int GROUP_CALENDAR = 1; // 访问日程提醒
    public static final int GROUP_CONTACTS = 2; // 访问联系人
    public static final int GROUP_LOCATION = 3; // 访问位置信息
    public static final int GROUP_MICROPHONE = 4; // 使用麦克风
    public static final int GROUP_PHONE = 5; // 开启手机电话权限
    public static final int GROUP_SENSORS = 6; // 使用身体传感器权限
    public static final int GROUP_SMS = 7; // 使用短信权限
    public static final int GROUP_STORAGE = 8; // 存储权限
    /**
     * The ids 1 to 9 are distinct, and getPermissionGroup returns only these or GROUP_NONE.
     */
    public static final int GROUP_CAMERA = 9;  // 相机权限


    @NonNull
    public static String getGroupName(Context context, int gid) {
        // Resources come from the passed context on each call, so the names follow that context's
        // configuration.
        String gname = "";
        Resources res = context.getResources();
        // GROUP_NONE or any unknown id matches no case, so the empty initial name is returned,
        // never null.
        switch (gid) {
            case GROUP_CALENDAR:
                gname = res.getString(R.string.support_perm_group_calendar);
                break;
            case GROUP_CONTACTS:
                gname = res.getString(R.string.support_perm_group_contact);
                break;
            case GROUP_LOCATION:
                gname = res.getString(R.string.support_perm_group_gps);
                break;
            case GROUP_MICROPHONE:
                gname = res.getString(R.string.support_perm_group_mic);
                break;
            case GROUP_PHONE:
                gname = res.getString(R.string.support_perm_group_phone);
                break;
            case GROUP_SENSORS:
                gname = res.getString(R.string.support_perm_group_sensor);
                break;
            case GROUP_SMS:
                gname = res.getString(R.string.support_perm_group_sms);
                break;
            case GROUP_STORAGE:
                gname = res.getString(R.string.support_perm_group_storage);
                break;
            case GROUP_CAMERA:
                gname = res.getString(R.string.support_perm_group_camera);
                break;
        }
        return gname;
    }

    /**
     * 权限申请前提示的权限描述信息
     */
    @NonNull
    public static PermissionGroupInfo getGroupInfo(Context context, int gid) {
        Resources res = context.getResources();
        // A new object is always returned. An unknown id leaves its title and description null.
        PermissionGroupInfo groupInfo = new PermissionGroupInfo();
        // Each known group reads one title and one pre-request description resource, e.g.
        // GROUP_LOCATION reads support_perm_title_gps and support_perm_desc_gps.
        switch (gid) {
            case GROUP_CALENDAR:
                groupInfo.title = res.getString(R.string.support_perm_title_calendar);
                groupInfo.description = res.getString(R.string.support_perm_desc_calendar);
                break;
            case GROUP_CONTACTS:
                groupInfo.title = res.getString(R.string.support_perm_title_contact);
                groupInfo.description = res.getString(R.string.support_perm_desc_contact);
                break;
            case GROUP_LOCATION:
                groupInfo.title = res.getString(R.string.support_perm_title_gps);
                groupInfo.description = res.getString(R.string.support_perm_desc_gps);
                break;
            case GROUP_MICROPHONE:
                groupInfo.title = res.getString(R.string.support_perm_title_mic);
                groupInfo.description = res.getString(R.string.support_perm_desc_mic);
                break;
            case GROUP_PHONE:
                groupInfo.title = res.getString(R.string.support_perm_title_phone);
                groupInfo.description = res.getString(R.string.support_perm_desc_phone);
                break;
            case GROUP_SENSORS:
                groupInfo.title = res.getString(R.string.support_perm_title_sensor);
                groupInfo.description = res.getString(R.string.support_perm_desc_sensor);
                break;
            case GROUP_SMS:
                groupInfo.title = res.getString(R.string.support_perm_title_sms);
                groupInfo.description = res.getString(R.string.support_perm_desc_sms);
                break;
            case GROUP_STORAGE:
                groupInfo.title = res.getString(R.string.support_perm_title_storage);
                groupInfo.description = res.getString(R.string.support_perm_desc_storage);
                break;
            case GROUP_CAMERA:
                groupInfo.title = res.getString(R.string.support_perm_title_camera);
                groupInfo.description = res.getString(R.string.support_perm_desc_camera);
                break;
        }

        return groupInfo;
    }

    /**
     * 拒绝请求后提示打开权限的界面的权限描述信息
     */
    public static PermissionGroupInfo getFailGroupInfo(Context context, int gid) {
        Resources res = context.getResources();
        PermissionGroupInfo groupInfo = new PermissionGroupInfo();
        // Titles match getGroupInfo. Descriptions come from the fail_desc resources, except for
        // sensors and SMS, which use the same descriptions as getGroupInfo. Unknown ids give null
        // fields.
        switch (gid) {
            case GROUP_CALENDAR:
                groupInfo.title = res.getString(R.string.support_perm_title_calendar);
                groupInfo.description = res.getString(R.string.support_perm_fail_desc_calendar);
                break;
            case GROUP_CONTACTS:
                groupInfo.title = res.getString(R.string.support_perm_title_contact);
                groupInfo.description = res.getString(R.string.support_perm_fail_desc_contact);
                break;
            case GROUP_LOCATION:
                groupInfo.title = res.getString(R.string.support_perm_title_gps);
                groupInfo.description = res.getString(R.string.support_perm_fail_desc_gps);
                break;
            case GROUP_MICROPHONE:
                groupInfo.title = res.getString(R.string.support_perm_title_mic);
                groupInfo.description = res.getString(R.string.support_perm_fail_desc_mic);
                break;
            case GROUP_PHONE:
                groupInfo.title = res.getString(R.string.support_perm_title_phone);
                groupInfo.description = res.getString(R.string.support_perm_fail_desc_phone);
                break;
            case GROUP_SENSORS:
                groupInfo.title = res.getString(R.string.support_perm_title_sensor);
                groupInfo.description = res.getString(R.string.support_perm_desc_sensor);
                break;
            case GROUP_SMS:
                groupInfo.title = res.getString(R.string.support_perm_title_sms);
                groupInfo.description = res.getString(R.string.support_perm_desc_sms);
                break;
            case GROUP_STORAGE:
                groupInfo.title = res.getString(R.string.support_perm_title_storage);
                groupInfo.description = res.getString(R.string.support_perm_fail_desc_storage);
                break;
            case GROUP_CAMERA:
                groupInfo.title = res.getString(R.string.support_perm_title_camera);
                groupInfo.description = res.getString(R.string.support_perm_fail_desc_camera);
                break;
        }

        return groupInfo;
    }


    /**
     * perm must be non-null, since a switch on a null string throws NullPointerException. Matching
     * is exact, so only the listed constants map to a group, e.g. GET_ACCOUNTS gives
     * GROUP_CONTACTS (2) and CALL_PHONE gives GROUP_PHONE (5).
     */
    public static int getPermissionGroup(@NonNull String perm) {
        switch (perm) {
        //Calendar
        case Manifest.permission.READ_CALENDAR:
        case Manifest.permission.WRITE_CALENDAR:
            return GROUP_CALENDAR;
        //Camera
        case Manifest.permission.CAMERA:
            return GROUP_CAMERA;

        //Contacts
        case Manifest.permission.READ_CONTACTS:
        case Manifest.permission.WRITE_CONTACTS:
        case Manifest.permission.GET_ACCOUNTS:
            return GROUP_CONTACTS;
        //Location
        case Manifest.permission.ACCESS_FINE_LOCATION:
        // Fine and coarse location share GROUP_LOCATION, so asking for both yields one location
        // item.
        case Manifest.permission.ACCESS_COARSE_LOCATION:
            return GROUP_LOCATION;
        //Microphone
        case Manifest.permission.RECORD_AUDIO:
            return GROUP_MICROPHONE;
        // Phone
        case Manifest.permission.READ_PHONE_STATE:
        // Only READ_PHONE_STATE and CALL_PHONE map to GROUP_PHONE; other phone-related permissions
        // fall through to GROUP_NONE.
        case Manifest.permission.CALL_PHONE:
            return GROUP_PHONE;
        // Sensor
        case Manifest.permission.BODY_SENSORS:
            return GROUP_SENSORS;
        // SMS
        case Manifest.permission.RECEIVE_SMS:
        // All five listed message permissions, including MMS and WAP push reception, share
        // GROUP_SMS (7).
        case Manifest.permission.RECEIVE_MMS:
        case Manifest.permission.RECEIVE_WAP_PUSH:
        case Manifest.permission.READ_SMS:
        case Manifest.permission.SEND_SMS:
            return GROUP_SMS;
        // Storage
        case Manifest.permission.READ_EXTERNAL_STORAGE:
        // Read and write external storage fall into one group.
        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            return GROUP_STORAGE;
        }
        // Any other string, including custom permissions, ends here.
        return GROUP_NONE;
    }

}
