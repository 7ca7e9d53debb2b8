// Stand-in for the QN scale SDK's scale settings. Nothing in the stand-in reads the unit back (a
// broadcast scale is told its unit through QNAdvertiseManager), so the unit is not kept.
package com.dravanex.scale.model;

public class BleScaleConfig {
    public void setScaleUnit(int scaleUnit) {
    }
}
