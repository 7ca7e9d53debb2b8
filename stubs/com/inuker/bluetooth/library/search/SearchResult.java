package com.inuker.bluetooth.library.search;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

/** Stand-in for BluetoothKit's search result: one device seen in a search. */
@SuppressLint("MissingPermission")
public class SearchResult {
    public BluetoothDevice device;
    public int rssi;
    public byte[] scanRecord;

    public SearchResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public String getName() {
        String name = device.getName();
        return name == null ? "" : name;
    }

    public String getAddress() {
        return device.getAddress();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SearchResult && ((SearchResult) o).getAddress().equals(getAddress());
    }

    @Override
    public int hashCode() {
        return getAddress().hashCode();
    }
}
