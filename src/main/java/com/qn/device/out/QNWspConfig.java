/*
 * Carries the settings for connecting a Wi-Fi-capable scale: the Wi-Fi config, the current user,
 * user indexes to delete, registration, change and visitor flags, location strings, and the OTA
 * address and encryption code. It is Parcelable, writing and reading fields in one fixed order,
 * with booleans as single bytes.
 */
package com.qn.device.out;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/***
 * 有wifi模块的连接配置
 *
 * */
public class QNWspConfig implements Parcelable {

    /**
     * Written and read as a nested Parcelable, and may be null.
     */
    public QNWiFiConfig wifiConfig;
    /**
     * The parcel constructor replaces this with a fresh list and then fills it with readList.
     */
    public List<Integer> deleteUsers=new ArrayList<>(); //当前需要删除用户的序号
    public QNUser curUser; //当下正在使用的用户
    public boolean isRegist; //是否正在注册; 默认为false
    public boolean isChange; //是否绑定需要变化用户 默认为false
    /**
     * These defaults apply only to the no-arg constructor; the parcel constructor takes whatever
     * was written, including null.
     */
    public String otaUrl = "https://ota.scalemaker.example"; //ota请求地址，不设置将使用默认的
    public String encryption = "YOUR_ENCRYPTION_KEY"; //通讯加密code，不设置将使用默认的

    public boolean isVisitor; //是否访客模式

    /**
     * Kept as strings and parcelled as written, with no parsing.
     */
    public String longitude;
    public String latitude;

    public boolean isReadSN;
    public boolean isDelayScreenOff;

    public String getEncryption() {
        return encryption;
    }

    public String getOtaUrl() {
        return otaUrl;
    }

    public QNWspConfig() {
        super();
    }

    /**
     * The read order must match writeToParcel exactly, so a field added in one needs the same
     * position in the other.
     */
    public QNWspConfig(Parcel in) {
        this.wifiConfig = in.readParcelable(QNWiFiConfig.class.getClassLoader());
        this.deleteUsers = new ArrayList<>();
        in.readList(this.deleteUsers, Integer.class.getClassLoader());
        this.curUser = in.readParcelable(QNUser.class.getClassLoader());
        // Any nonzero byte reads as true, and writeToParcel writes only 1 or 0.
        this.isRegist = in.readByte() != 0;
        this.isChange = in.readByte() != 0;
        this.otaUrl = in.readString();
        this.encryption = in.readString();
        this.isVisitor = in.readByte() != 0;
        this.longitude = in.readString();
        this.latitude = in.readString();
        this.isReadSN = in.readByte() != 0;
        this.isDelayScreenOff = in.readByte() != 0;
    }

    public static final Creator<QNWspConfig> CREATOR = new Creator<QNWspConfig>() {
        @Override
        public QNWspConfig createFromParcel(Parcel in) {
            return new QNWspConfig(in);
        }

        @Override
        public QNWspConfig[] newArray(int size) {
            return new QNWspConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The output includes encryption along with the other fields.
     */
    @Override
    public String toString() {
        return "QNWspConfig{" +
                "wifiConfig=" + wifiConfig +
                ", deleteUsers=" + deleteUsers +
                ", curUser=" + curUser +
                ", isRegist=" + isRegist +
                ", isChange=" + isChange +
                ", otaUrl='" + otaUrl + '\'' +
                ", encryption='" + encryption + '\'' +
                ", isVisitor=" + isVisitor +
                ", longitude='" + longitude + '\'' +
                ", latitude='" + latitude + '\'' +
                ", isReadSN=" + isReadSN +
                ", isDelayScreenOff=" + isDelayScreenOff +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.wifiConfig, flags);
        dest.writeList(this.deleteUsers);
        dest.writeParcelable(this.curUser, flags);
        dest.writeByte(this.isRegist ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isChange ? (byte) 1 : (byte) 0);
        dest.writeString(this.otaUrl);
        dest.writeString(this.encryption);
        dest.writeByte(this.isVisitor ? (byte) 1 : (byte) 0);
        dest.writeString(this.longitude);
        dest.writeString(this.latitude);
        dest.writeByte(this.isReadSN ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isDelayScreenOff ? (byte) 1 : (byte) 0);
    }
}
