// Stand-in for the QN scale SDK's raw measurement: weight in kg, resistance in ohm (0 when the
// scale measured none) and the measure time.
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BleScaleData implements Parcelable {
    private final double weight;
    private final double resistance;
    private final Date measureTime;

    public BleScaleData(double weight, double resistance, Date measureTime) {
        this.weight = weight;
        this.resistance = resistance;
        this.measureTime = measureTime;
    }

    protected BleScaleData(Parcel in) {
        weight = in.readDouble();
        resistance = in.readDouble();
        measureTime = new Date(in.readLong());
    }

    public double getWeight() {
        return weight;
    }

    public double getResistance() {
        return resistance;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(weight);
        dest.writeDouble(resistance);
        dest.writeLong(measureTime.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BleScaleData> CREATOR = new Creator<BleScaleData>() {
        @Override
        public BleScaleData createFromParcel(Parcel in) {
            return new BleScaleData(in);
        }

        @Override
        public BleScaleData[] newArray(int size) {
            return new BleScaleData[size];
        }
    };
}
