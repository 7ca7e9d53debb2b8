/*
 * Holds a user profile for the scale and converts it to and from the BleUser model. assign and
 * toBleUser both clamp height to 40–240 and keep age within 3–80 by replacing the birthday.
 * fromBleUser copies a BleUser back through assign. The ten display flags move between
 * QNIndicateConfig and IndicateConfig by field-by-field copies. The class is Parcelable, and the
 * parcel constructor reads fields in exactly the order writeToParcel writes them;
 * DataEventReceiver builds instances from stored records with fromBleUser.
 */
package com.qn.device.out;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import base.ble.common.utils.AthleteUtils;
import base.ble.common.utils.DateUtils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.IndicateConfig;

import scale.sdk.core.constant.UserGoal;
import scale.sdk.core.constant.UserShape;

import java.util.Date;

/**
 * 用户信息类
 */
public class QNUser implements Parcelable {

    public String userId; //用户ID
    public int height; //身高，范围 40~240cm
    public String gender; //性别，male, female
    public Date birthday; //出生日期
    public int athleteType;  //0：普通人  1：运动员
    /**
     * Defaults to SHAPE_NONE, but the parcel constructor sets it to null when -1 was written.
     */
    public UserShape shape = UserShape.SHAPE_NONE; // 体型
    /**
     * Same default and the same null case as shape.
     */
    public UserGoal goal = UserGoal.GOAL_NONE; // 目标
    public double clothesWeight; //服装重量
    /**
     * DataEventReceiver treats an index of 0 or less, or 255, in a stored record as no user.
     */
    public int userIndex; //用户对应秤上的序号
    public int userKey; //用户加密密钥
    public QNIndicateConfig indicateConfig; //数据的展示配置信息

    /**
     * 设置秤上的用户序号
     *
     * @param index 用户序号
     */
    public void setIndex(int index) {
        // Stores the value as given, with no range check; assign and fromBleUser also set this
        // field.
        this.userIndex = index;
    }

    public QNUser() {
        super();
    }

    public QNUser(Parcel in) {
        this.userId = in.readString();
        this.height = in.readInt();
        this.gender = in.readString();
        long tmpBirthday = in.readLong();
        // -1 is the marker writeToParcel uses for a null birthday, so it reads back as null.
        this.birthday = tmpBirthday == -1 ? null : new Date(tmpBirthday);
        this.athleteType = in.readInt();
        int shapeIndex = in.readInt();
        // Enums travel by ordinal, so reordering UserShape or UserGoal constants changes what an
        // existing parcel decodes to; -1 stands for null.
        this.shape = shapeIndex == -1 ? null : UserShape.values()[shapeIndex];
        int goalIndex = in.readInt();
        this.goal = goalIndex == -1 ? null : UserGoal.values()[goalIndex];
        this.clothesWeight = in.readDouble();
        this.userIndex = in.readInt();
        this.userKey = in.readInt();
        // Stays last to match writeToParcel, where every read here mirrors a write, one for one.
        this.indicateConfig = in.readParcelable(QNIndicateConfig.class.getClassLoader());
    }

    public static final Creator<QNUser> CREATOR = new Creator<QNUser>() {
        @Override
        public QNUser createFromParcel(Parcel in) {
            return new QNUser(in);
        }

        @Override
        public QNUser[] newArray(int size) {
            return new QNUser[size];
        }
    };

    /**
     * 获取{@link BleUser}
     *
     * @param user {@link QNUser}
     * @return {@link BleUser}
     */
    public BleUser toBleUser(@Nullable QNUser user) {
        // The argument supplies the profile, except the display config, which is taken from this
        // instance's indicateConfig.
        if (user == null) {
            QNLogUtils.logAndWrite("QNUser", "getBleUser--传递的用户为null");
            return null;
        }
        BleUser bleUser = new BleUser();

        int age;

        int gender = -1;
        // Only the exact lowercase strings map, so any other value leaves -1 and the method
        // returns null after logging an error.
        if (user.getGender().equals("male")) {
            gender = 1;
        } else if (user.getGender().equals("female")) {
            gender = 0;
        }

        int height = user.getHeight();

        if (gender == -1) {
            QNLogUtils.error("QNUser", "设置的性别异常");
            return null;
        }
        // Example: 250 becomes 240 and 30 becomes 40, and the user object itself keeps its stored
        // height.
        if (height < 40) {
            height = 40;
        } else if (height > 240) {
            height = 240;
        }
        Date birthday = user.getBirthday();
        age = DateUtils.getAge(birthday);
        // Ages below 3 are replaced by a birthday for age 3, and ages above 80 by one for age 80;
        // only the BleUser gets the adjusted date.
        if (age < 3) {
            birthday = DateUtils.getBirthdayForAge(3);
            age = 3;
        }
        if (age > 80) {
            birthday = DateUtils.getBirthdayForAge(80);
        }

        bleUser.setBirthday(birthday);
        bleUser.setGender(gender);
        bleUser.setHeight(height);
        bleUser.setUserId(user.getUserId());
        bleUser.setClothesWeight(user.getClothesWeight());
        bleUser.setUserIndex(user.getUserIndex());
        bleUser.setUserKey(user.getUserKey());
        // Converted from this instance's config, so a null config yields null here.
        bleUser.setIndicateConfig(toIndicateConfig(this.indicateConfig));

        // 17岁及以下一律按普通人处理
        if (DateUtils.getAge(user.getBirthday())
                <= 17) {
            // The age test reads the user's own birthday rather than the clamped one, so the
            // 17-year cutoff uses the unclamped age.
            bleUser.setAthleteType(0);
        } else {
            // Past 17, athlete status follows either the shape and goal pair through AthleteUtils
            // or an explicit athleteType of 1.
            if (AthleteUtils.isAthlete(user.getShape(), user.getGoal())
                    || user.getAthleteType() == 1) {
                bleUser.setAthleteType(1);
            } else {
                bleUser.setAthleteType(0);
            }
        }

        return bleUser;
    }

    /**
     * Copies ten flags one to one, and null in gives null out; a flag added to either config class
     * needs a line here and in fromIndicateConfig.
     */
    public final IndicateConfig toIndicateConfig(QNIndicateConfig indicateConfig) {
        if (indicateConfig != null) {
            IndicateConfig config = new IndicateConfig();
            config.setShowUserName(indicateConfig.isShowUserName());
            config.setShowBmi(indicateConfig.isShowBmi());
            config.setShowBone(indicateConfig.isShowBone());
            config.setShowFat(indicateConfig.isShowFat());
            config.setShowMuscle(indicateConfig.isShowMuscle());
            config.setShowWater(indicateConfig.isShowWater());
            config.setShowHeartRate(indicateConfig.isShowHeartRate());
            config.setShowWeather(indicateConfig.isShowWeather());
            config.setWeightExtend(indicateConfig.isWeightExtend());
            config.setSound(indicateConfig.isSound());
            return config;
        }
        return null;
    }

    /**
     * Inverse of toIndicateConfig, with the same null handling.
     */
    public final QNIndicateConfig fromIndicateConfig(IndicateConfig indicateConfig) {
        if (indicateConfig != null) {
            QNIndicateConfig qnConfig = new QNIndicateConfig();
            qnConfig.setShowUserName(indicateConfig.isShowUserName());
            qnConfig.setShowBmi(indicateConfig.isShowBmi());
            qnConfig.setShowBone(indicateConfig.isShowBone());
            qnConfig.setShowFat(indicateConfig.isShowFat());
            qnConfig.setShowMuscle(indicateConfig.isShowMuscle());
            qnConfig.setShowWater(indicateConfig.isShowWater());
            qnConfig.setShowHeartRate(indicateConfig.isShowHeartRate());
            qnConfig.setShowWeather(indicateConfig.isShowWeather());
            qnConfig.setWeightExtend(indicateConfig.isWeightExtend());
            qnConfig.setSound(indicateConfig.isSound());
            return qnConfig;
        }
        return null;
    }

    public QNUser fromBleUser(@Nullable BleUser bleUser) {
        // Any gender code other than 1 becomes "female", and shape and goal are reset to NONE.
        // Going through assign applies the height and age clamps. This instance is overwritten and
        // returned; a null argument returns null, as in toBleUser.
        if (bleUser == null) {
            return null;
        }
        String gender = bleUser.getGender() == 1 ? "male" : "female";
        assign(bleUser.getUserId(), bleUser.getHeight(), gender, bleUser.getBirthday(),
                bleUser.getAthleteType(), UserShape.SHAPE_NONE, UserGoal.GOAL_NONE,
                bleUser.getClothesWeight(), bleUser.getUserIndex(),
                bleUser.getUserKey(), fromIndicateConfig(bleUser.getIndicateConfig()));
        return this;
    }

    /**
     * Overwrites every field of this instance and returns it for chaining, storing secret as
     * userKey. Height and age get the same clamps as toBleUser; for example, a birthday giving age
     * 1 is replaced by one for age 3.
     */
    public QNUser assign(String id, int height, String gender, Date birthday,
                         int athleteType, UserShape shape, UserGoal goal,
                         double clothesWeight, int index, int secret,
                         QNIndicateConfig indicateConfig) {
        if (height < 40) {
            height = 40;
        } else if (height > 240) {
            height = 240;
        }
        Date realBirthday = birthday;
        int age = DateUtils.getAge(birthday);
        if (age < 3) {
            realBirthday = DateUtils.getBirthdayForAge(3);
            age = 3;
        }
        if (age > 80) {
            realBirthday = DateUtils.getBirthdayForAge(80);
        }

        this.userId = id;
        this.height = height;
        this.gender = gender;
        this.birthday = realBirthday;
        this.athleteType = athleteType;
        this.shape = shape;
        this.goal = goal;
        this.clothesWeight = clothesWeight;
        this.userIndex = index;
        this.userKey = secret;
        this.indicateConfig = indicateConfig;
        return this;
    }

    /*
     *0：普通人
     *1：运动员
     */
    public int getAthleteType() {
        return athleteType;
    }

    public Date getBirthday() {
        return birthday;
    }

    public double getClothesWeight() {
        return clothesWeight;
    }

    public String getGender() {
        return gender;
    }

    public int getHeight() {
        return height;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public int getUserKey() {
        return userKey;
    }

    public UserGoal getGoal() {
        return goal;
    }

    /**
     * 获取用户标识
     */
    public String getUserId() {
        return userId;
    }

    public UserShape getShape() {
        return shape;
    }

    @Override
    public String toString() {
        // The string includes userKey under the label secret.
        return "QNUser{" +
                "userId='" + userId + '\'' +
                ", height=" + height +
                ", gender='" + gender + '\'' +
                ", birthDay=" + birthday +
                ", athleteType=" + athleteType +
                ", userShape=" + shape +
                ", userGoal=" + goal +
                ", clothesWeight=" + clothesWeight +
                ", index=" + userIndex +
                ", secret=" + userKey +
                ", indicateConfig=" + indicateConfig +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeInt(this.height);
        dest.writeString(this.gender);
        // Nulls are written as -1 for birthday, shape and goal, which the parcel constructor turns
        // back into null.
        dest.writeLong(this.birthday != null ? this.birthday.getTime() : -1);
        dest.writeInt(this.athleteType);
        dest.writeInt(this.shape == null ? -1 : this.shape.ordinal());
        dest.writeInt(this.goal == null ? -1 : this.goal.ordinal());
        dest.writeDouble(this.clothesWeight);
        dest.writeInt(this.userIndex);
        dest.writeInt(this.userKey);
        // The nested config is written by its own Parcelable code and read back with the
        // QNIndicateConfig class loader.
        dest.writeParcelable(this.indicateConfig, flags);
    }
}
