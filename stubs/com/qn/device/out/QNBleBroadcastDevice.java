// Stand-in for the QN scale SDK's broadcast-only scale (the scan stand-in reports none).
package com.qn.device.out;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;

public class QNBleBroadcastDevice {
    private String mac;
    private String name;

    public QNBleBroadcastDevice c(Context context, ScanResult result) {
        mac = result.getMac();
        name = result.getLocalName();
        return this;
    }

    @Override
    public String toString() {
        return "QNBleBroadcastDevice{mac=" + mac + ", name=" + name + "}";
    }
}
