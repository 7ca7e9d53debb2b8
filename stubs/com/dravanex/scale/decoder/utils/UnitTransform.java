// Stand-in for the QN scale SDK's unit code conversion; the app's scales and broadcasts use the
// same unit codes.
package com.dravanex.scale.decoder.utils;

public class UnitTransform {
    public static int bleToBroadcast(int unit) {
        return unit;
    }
}
