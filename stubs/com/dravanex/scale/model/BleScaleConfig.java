// Stand-in for the QN scale SDK's scale settings.
package com.dravanex.scale.model;

public class BleScaleConfig {
    private int scaleUnit;

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }
}
