// Stand-in for AMap's location options (the SDK is not served). The mode picks the providers the
// client listens to (high accuracy: GPS and network; device sensors: GPS; battery saving:
// network); the interval and one-shot flag drive the updates; the other settings are kept.
package com.amap.api.location;

import android.location.LocationManager;

public class AMapLocationClientOption {
    public enum AMapLocationPurpose { SignIn, Transport, Sport }

    public enum AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

    AMapLocationPurpose purpose;
    AMapLocationMode mode = AMapLocationMode.Hight_Accuracy;
    boolean gpsFirst;
    long httpTimeOut = 30000;
    long interval = 2000;
    boolean onceLocation;
    boolean wifiScan = true;
    float deviceModeDistanceFilter;
    boolean locationCacheEnable = true;

    /**
     * In this stub the purpose is only stored. AMap's option also overrides other location
     * settings to suit the chosen scene.
     */
    public AMapLocationClientOption setLocationPurpose(AMapLocationPurpose purpose) {
        this.purpose = purpose;
        return this;
    }

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        this.mode = mode;
        return this;
    }

    public AMapLocationClientOption setGpsFirst(boolean gpsFirst) {
        this.gpsFirst = gpsFirst;
        return this;
    }

    public AMapLocationClientOption setHttpTimeOut(long httpTimeOut) {
        this.httpTimeOut = httpTimeOut;
        return this;
    }

    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    public AMapLocationClientOption setWifiScan(boolean wifiScan) {
        this.wifiScan = wifiScan;
        return this;
    }

    public AMapLocationClientOption setDeviceModeDistanceFilter(float distance) {
        this.deviceModeDistanceFilter = distance;
        return this;
    }

    public AMapLocationClientOption setLocationCacheEnable(boolean enable) {
        this.locationCacheEnable = enable;
        return this;
    }

    String[] providers() {
        switch (mode) {
            case Battery_Saving: return new String[]{LocationManager.NETWORK_PROVIDER};
            case Device_Sensors: return new String[]{LocationManager.GPS_PROVIDER};
            default: return new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        }
    }
}
