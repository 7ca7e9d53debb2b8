/*
 * Holds descriptive data about one Bluetooth device and flattens it into an Android Parcel so it
 * can be passed between components. writeToParcel and the Parcel constructor handle the same nine
 * values in the same order. The live BluetoothDevice handle and rssi are not parcelled, so a copy
 * rebuilt from a Parcel has device null and rssi 0. Fields are public and can be set directly or
 * through the setters.
 */
package com.calretix.inbodysdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class IB_BTDeviceInfo implements Parcelable {
    /**
     * Live device handle kept only in memory; it is lost when the object goes through a Parcel.
     */
    public BluetoothDevice device;

    public String name;
    public String address;
    public String model;
    public int deviceType;
    public String version;
    public String firmware;
    public String serial;
    /**
     * Signal strength, not parcelled, so it reads back as 0 after unparcelling.
     */
    public int rssi;
    public String sdkVersion;
    public int index;

    public IB_BTDeviceInfo() {

    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getVersion() {
        return version;
    }

    public int getRssi() {
        return rssi;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setSdkVersion(String sdkVersion)
    {
        this.sdkVersion = sdkVersion;
    }

    @SuppressLint("WrongConstant")
    @Override
    public int describeContents() {
        return 9;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the format: Parcel values carry no names, so each write must match
        // the read at the same position in the Parcel constructor.
        dest.writeString(address);
        dest.writeString(name);
        dest.writeString(model);
        dest.writeString(version);
        dest.writeString(firmware);
        dest.writeString(serial);
        dest.writeInt(deviceType);
        dest.writeString(sdkVersion);
        dest.writeInt(index);
    }

    /**
     * The Android framework uses this to rebuild instances from a Parcel and to allocate arrays of
     * them.
     */
    public static final Creator CREATOR = new Creator<IB_BTDeviceInfo>() {
        @Override
        public IB_BTDeviceInfo createFromParcel(Parcel in) {
            return new IB_BTDeviceInfo(in);
        }

        @Override
        public IB_BTDeviceInfo[] newArray(int size) {
            return new IB_BTDeviceInfo[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes, address first and index last; reordering
     * either side shifts every later value into the wrong field.
     */
    public IB_BTDeviceInfo(Parcel in) {
        address = in.readString();
        name = in.readString();
        model = in.readString();
        version = in.readString();
        firmware = in.readString();
        serial = in.readString();
        this.deviceType = in.readInt();
        this.sdkVersion = in.readString();
        this.index = in.readInt();
    }
}
