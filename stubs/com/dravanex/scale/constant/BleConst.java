// Stand-in for the QN scale SDK's constants: the internal models whose "QN-Scale" advertisements
// are hidden (none here).
package com.dravanex.scale.constant;

public class BleConst {
    public static final String[] SEB_INTERNAL_MODEL_LIST = {};
}
