// Stand-in for the QN scale SDK's measurement as its services broadcast it: the raw data and,
// for protocol type 1, the scale's user it belongs to.
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ScaleMeasuredBean implements Parcelable {
    private final BleScaleData data;
    private final int scaleProtocolType;
    private final BleUser user;

    public ScaleMeasuredBean(BleScaleData data, int scaleProtocolType, BleUser user) {
        this.data = data;
        this.scaleProtocolType = scaleProtocolType;
        this.user = user;
    }

    protected ScaleMeasuredBean(Parcel in) {
        data = in.readParcelable(BleScaleData.class.getClassLoader());
        scaleProtocolType = in.readInt();
        user = in.readParcelable(BleUser.class.getClassLoader());
    }

    public BleScaleData getData() {
        return data;
    }

    public int getScaleProtocolType() {
        return scaleProtocolType;
    }

    public BleUser getUser() {
        return user;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(data, flags);
        dest.writeInt(scaleProtocolType);
        dest.writeParcelable(user, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ScaleMeasuredBean> CREATOR = new Creator<ScaleMeasuredBean>() {
        @Override
        public ScaleMeasuredBean createFromParcel(Parcel in) {
            return new ScaleMeasuredBean(in);
        }

        @Override
        public ScaleMeasuredBean[] newArray(int size) {
            return new ScaleMeasuredBean[size];
        }
    };
}
