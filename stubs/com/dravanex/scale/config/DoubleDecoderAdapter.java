// Stand-in for the QN scale SDK's link to a dual-mode (Bluetooth + Wi-Fi) scale's decoder.
package com.dravanex.scale.config;

public interface DoubleDecoderAdapter {
    void sendWIFIInfo(String ssid, String password, int a, int b);
}
