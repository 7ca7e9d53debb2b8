// Stand-in for the QN scale SDK's Wi-Fi settings for a Wi-Fi scale: c() name, a() password.
package com.qn.device.out;

import android.os.Parcel;
import android.os.Parcelable;

public class QNWiFiConfig implements Parcelable {
    private String wifiName;
    private String wifiPassword;
    private String serverUrl;

    public QNWiFiConfig() {
    }

    protected QNWiFiConfig(Parcel in) {
        wifiName = in.readString();
        wifiPassword = in.readString();
        serverUrl = in.readString();
    }

    public String getWifiName() {
        return wifiName;
    }

    public String c() {
        return wifiName;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public String a() {
        return wifiPassword;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(wifiName);
        dest.writeString(wifiPassword);
        dest.writeString(serverUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QNWiFiConfig> CREATOR = new Creator<QNWiFiConfig>() {
        @Override
        public QNWiFiConfig createFromParcel(Parcel in) {
            return new QNWiFiConfig(in);
        }

        @Override
        public QNWiFiConfig[] newArray(int size) {
            return new QNWiFiConfig[size];
        }
    };
}
