// Stand-in for AMap's location fix (the SDK is not served): an android.location.Location with the
// SDK's error code (0 = success) and POI name.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;

    private int errorCode = LOCATION_SUCCESS;
    private String poiName;

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * This is always null in this stub, because nothing sets poiName, while the SDK fills it in
     * from its address lookup.
     */
    public String getPoiName() {
        return poiName;
    }
}
