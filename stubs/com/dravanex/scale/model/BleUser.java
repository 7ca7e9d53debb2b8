// Stand-in for the QN scale SDK's user as sent to the scale: gender 1 male, 0 female; height in cm.
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BleUser implements Parcelable {
    private String userId;
    private Date birthday;
    private int gender;
    private int height;
    private double clothesWeight;
    private int userIndex;
    private int userKey;
    private IndicateConfig indicateConfig;
    private int athleteType;
    private int algorithm;
    private boolean needSyncUserInfo;
    private boolean visitorMode;

    public BleUser() {
    }

    protected BleUser(Parcel in) {
        userId = in.readString();
        long time = in.readLong();
        birthday = time == -1 ? null : new Date(time);
        gender = in.readInt();
        height = in.readInt();
        clothesWeight = in.readDouble();
        userIndex = in.readInt();
        userKey = in.readInt();
        indicateConfig = in.readParcelable(IndicateConfig.class.getClassLoader());
        athleteType = in.readInt();
        algorithm = in.readInt();
        needSyncUserInfo = in.readByte() != 0;
        visitorMode = in.readByte() != 0;
    }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public Date getBirthday() { return birthday; }
    public void setBirthday(Date birthday) { this.birthday = birthday; }
    public int getGender() { return gender; }
    public void setGender(int gender) { this.gender = gender; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public double getClothesWeight() { return clothesWeight; }
    public void setClothesWeight(double clothesWeight) { this.clothesWeight = clothesWeight; }
    public int getUserIndex() { return userIndex; }
    public void setUserIndex(int userIndex) { this.userIndex = userIndex; }
    public int getUserKey() { return userKey; }
    public void setUserKey(int userKey) { this.userKey = userKey; }
    public IndicateConfig getIndicateConfig() { return indicateConfig; }
    public void setIndicateConfig(IndicateConfig indicateConfig) { this.indicateConfig = indicateConfig; }
    public int getAthleteType() { return athleteType; }
    public void setAthleteType(int athleteType) { this.athleteType = athleteType; }
    public void setAlgorithm(int algorithm) { this.algorithm = algorithm; }
    public void setNeedSyncUserInfo(boolean needSyncUserInfo) { this.needSyncUserInfo = needSyncUserInfo; }
    public void setVisitorMode(boolean visitorMode) { this.visitorMode = visitorMode; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeLong(birthday == null ? -1 : birthday.getTime());
        dest.writeInt(gender);
        dest.writeInt(height);
        dest.writeDouble(clothesWeight);
        dest.writeInt(userIndex);
        dest.writeInt(userKey);
        dest.writeParcelable(indicateConfig, flags);
        dest.writeInt(athleteType);
        dest.writeInt(algorithm);
        dest.writeByte((byte) (needSyncUserInfo ? 1 : 0));
        dest.writeByte((byte) (visitorMode ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BleUser> CREATOR = new Creator<BleUser>() {
        @Override
        public BleUser createFromParcel(Parcel in) {
            return new BleUser(in);
        }

        @Override
        public BleUser[] newArray(int size) {
            return new BleUser[size];
        }
    };
}
