// Stand-in for AMap's location client (the SDK is not served). It keeps the privacy-compliance
// flags the app sets after the user agrees; like the SDK, it can be made only once they are set.
// It locates through android.location.LocationManager and hands each fix to the listener as an
// AMapLocation; without a location permission it reports error code 12, as the SDK does.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class AMapLocationClient {
    static boolean privacyAgreed;
    static boolean privacyShown;
    static boolean privacyContained;

    private final LocationManager locationManager;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (option.onceLocation) stopLocation();
            // Fixes pass on in the raw WGS84 coordinates that LocationManager gives, whereas the
            // SDK returns GCJ-02 coordinates inside mainland China.
            if (listener != null) listener.onLocationChanged(new AMapLocation(location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static void updatePrivacyAgree(Context context, boolean agreed) {
        privacyAgreed = agreed;
    }

    public static void updatePrivacyShow(Context context, boolean shown, boolean contained) {
        privacyShown = shown;
        privacyContained = contained;
    }

    public AMapLocationClient(Context context) throws Exception {
        if (!(privacyAgreed && privacyShown && privacyContained)) {
            throw new Exception("隐私合规校验失败");
        }
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        try {
            for (String provider : option.providers()) {
                // The minimum distance is fixed at 0, so the option's deviceModeDistanceFilter is
                // ignored, while the SDK applies it in device-sensors mode.
                locationManager.requestLocationUpdates(provider, option.interval, 0f, updates, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            AMapLocation failed = new AMapLocation("");
            failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
            if (listener != null) listener.onLocationChanged(failed);
        }
    }

    public void stopLocation() {
        locationManager.removeUpdates(updates);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
