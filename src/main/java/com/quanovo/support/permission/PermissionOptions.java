/*
 * Parcelable holder for the permission names that PermissionActivity receives through its start
 * intent. Only the permissions array is written and read back, so the names keep their order
 * across the Parcel.
 */
package com.quanovo.support.permission;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class PermissionOptions implements Parcelable {
    public PermissionOptions() {}

    public String[] permissions;

    public String[] getPermissions() {
        return permissions;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    @Override
    public String toString() {
        return "PermissionOptions{" +
                "permissions=" + Arrays.toString(permissions) +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel accepts a null array here, and createStringArray returns null for it on the
        // reading side.
        dest.writeStringArray(this.permissions);
    }

    /**
     * Reads the array written by writeToParcel; CREATOR uses this constructor when the intent
     * extra is unpacked.
     */
    public PermissionOptions(Parcel in) {
        this.permissions = in.createStringArray();
    }

    public static final Creator<PermissionOptions> CREATOR = new Creator<PermissionOptions>() {
        @Override
        public PermissionOptions createFromParcel(Parcel source) {
            return new PermissionOptions(source);
        }

        @Override
        public PermissionOptions[] newArray(int size) {
            return new PermissionOptions[size];
        }
    };
}
