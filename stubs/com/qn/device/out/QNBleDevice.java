// Stand-in for the QN scale SDK's scale as found by a scan; plain fields, so Gson can store it.
// Obfuscated accessors: h() MAC, f() name, g() device type, k() screen on; e() fills it from
// an advertisement (every scale found here is an ordinary Bluetooth scale, type 100).
package com.qn.device.out;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

public class QNBleDevice {
    private String mac;
    private String name;
    private String modelId;
    private int rssi;
    private int deviceType = 100;
    private int algorithm;

    public QNBleDevice e(ScanResult result) {
        mac = result.getMac();
        name = result.getLocalName();
        rssi = result.getRssi();
        modelId = ScaleBleUtils.decodeInternalModel(result);
        deviceType = 100;
        return this;
    }

    public String h() {
        return mac;
    }

    public String getMac() {
        return mac;
    }

    public String f() {
        return name;
    }

    public int g() {
        return deviceType;
    }

    public int getDeviceType() {
        return deviceType;
    }

    /** Whether the scale's screen is on; a scale that advertises is awake. */
    public boolean k() {
        return true;
    }

    public String getModelId() {
        return modelId;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public boolean isCbfsScale() {
        return false;
    }

    public boolean isKitchenScale() {
        return deviceType == 130 || deviceType == 170;
    }

    public boolean isHeartRateScale() {
        return false;
    }

    public boolean isHeightScale() {
        return deviceType == 160;
    }

    public boolean isSupportWspEight() {
        return false;
    }

    public boolean isDisabledScale() {
        return false;
    }

    @Override
    public String toString() {
        return "QNBleDevice{mac=" + mac + ", name=" + name + ", type=" + deviceType + ", rssi=" + rssi + "}";
    }
}
