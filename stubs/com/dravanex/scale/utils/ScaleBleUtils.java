// Stand-in for the QN scale SDK's advertisement checks. A scale here is a device advertising the
// Bluetooth SIG Weight Scale (0x181D) or Body Composition (0x181B) service; its internal model
// is the first two bytes of its manufacturer data, in hex. It knows no broadcast-only scales.
package com.dravanex.scale.utils;

import com.dravanex.qnble.scanner.ScanResult;

import java.util.List;

public class ScaleBleUtils {
    public static boolean isQNScale(ScanResult result) {
        List<String> uuids = result.getServiceUuids();
        return uuids != null && (uuids.contains("0000181d-0000-1000-8000-00805f9b34fb")
                || uuids.contains("0000181b-0000-1000-8000-00805f9b34fb"));
    }

    public static String decodeInternalModel(ScanResult result) {
        byte[] data = result.getManufacturerData();
        return data == null || data.length < 2 ? "" : String.format("%02X%02X", data[0], data[1]);
    }

    /** Whether a broadcast scale is already linked to another phone. */
    public static boolean checkoutBroadCastConnected(ScanResult result) {
        return false;
    }
}
