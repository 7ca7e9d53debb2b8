// Stand-in for the QN scale SDK's kitchen scale (the scan stand-in reports none).
package com.qn.device.out;

import com.dravanex.qnble.scanner.ScanResult;

public class QNBleKitchenDevice {
    private String mac;
    private String name;
    private boolean bluetoothOnly;

    public void h(boolean bluetoothOnly) {
        this.bluetoothOnly = bluetoothOnly;
    }

    public QNBleKitchenDevice c(ScanResult result, boolean bluetoothOnly) {
        mac = result.getMac();
        name = result.getLocalName();
        this.bluetoothOnly = bluetoothOnly;
        return this;
    }

    @Override
    public String toString() {
        return "QNBleKitchenDevice{mac=" + mac + ", name=" + name + ", bluetoothOnly=" + bluetoothOnly + "}";
    }
}
