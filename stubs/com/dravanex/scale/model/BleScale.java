// Stand-in for the QN scale SDK's description of the scale to connect.
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BleScale implements Parcelable {
    private String mac;
    private String modelId;
    private int algorithm;
    private int scaleCategory;
    private boolean resistanceDisrupt;
    private boolean supportWSPEight;
    private WSPWiFIInfo wspWiFIInfo;

    public BleScale() {
    }

    protected BleScale(Parcel in) {
        mac = in.readString();
        modelId = in.readString();
        algorithm = in.readInt();
        scaleCategory = in.readInt();
        resistanceDisrupt = in.readByte() != 0;
        supportWSPEight = in.readByte() != 0;
        wspWiFIInfo = in.readParcelable(WSPWiFIInfo.class.getClassLoader());
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    public void setResistanceDisrupt(boolean resistanceDisrupt) {
        this.resistanceDisrupt = resistanceDisrupt;
    }

    public void setSupportWSPEight(boolean supportWSPEight) {
        this.supportWSPEight = supportWSPEight;
    }

    public void setWspWiFIInfo(WSPWiFIInfo wspWiFIInfo) {
        this.wspWiFIInfo = wspWiFIInfo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(modelId);
        dest.writeInt(algorithm);
        dest.writeInt(scaleCategory);
        dest.writeByte((byte) (resistanceDisrupt ? 1 : 0));
        dest.writeByte((byte) (supportWSPEight ? 1 : 0));
        dest.writeParcelable(wspWiFIInfo, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BleScale> CREATOR = new Creator<BleScale>() {
        @Override
        public BleScale createFromParcel(Parcel in) {
            return new BleScale(in);
        }

        @Override
        public BleScale[] newArray(int size) {
            return new BleScale[size];
        }
    };
}
