package com.inuker.bluetooth.library.model;

import android.bluetooth.BluetoothGattService;

import java.util.List;

/** Stand-in for BluetoothKit's GATT profile: the services found on the device. */
public class BleGattProfile {
    public final List<BluetoothGattService> services;

    public BleGattProfile(List<BluetoothGattService> services) {
        this.services = services;
    }
}
