// Stand-in for the QN scale SDK's scan result: one advertisement as the scan service saw it.
package com.dravanex.qnble.scanner;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ScanResult implements Parcelable {
    private final String mac;
    private final String localName;
    private final int rssi;
    private final List<String> serviceUuids;
    private final byte[] manufacturerData;

    public ScanResult(String mac, String localName, int rssi, List<String> serviceUuids, byte[] manufacturerData) {
        this.mac = mac;
        this.localName = localName;
        this.rssi = rssi;
        this.serviceUuids = serviceUuids;
        this.manufacturerData = manufacturerData;
    }

    protected ScanResult(Parcel in) {
        mac = in.readString();
        localName = in.readString();
        rssi = in.readInt();
        serviceUuids = new ArrayList<>();
        in.readStringList(serviceUuids);
        manufacturerData = in.createByteArray();
    }

    public String getMac() {
        return mac;
    }

    /** The advertised name, "" when there is none. */
    public String getLocalName() {
        return localName == null ? "" : localName;
    }

    public int getRssi() {
        return rssi;
    }

    /** The advertised service UUIDs, lower-case full form. */
    public List<String> getServiceUuids() {
        return serviceUuids;
    }

    public byte[] getManufacturerData() {
        return manufacturerData;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(localName);
        dest.writeInt(rssi);
        dest.writeStringList(serviceUuids);
        dest.writeByteArray(manufacturerData);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ScanResult> CREATOR = new Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(Parcel in) {
            return new ScanResult(in);
        }

        @Override
        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };
}
