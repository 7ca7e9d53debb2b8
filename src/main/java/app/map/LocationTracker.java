/*
 * Measures distance covered from AMap location updates by summing straight-line steps, in metres,
 * between accepted positions. start creates one client whose callback is handleLocation, which
 * checks each update, feeds it to addLocation and reports it to the listener. Steps count only
 * after enableTracking sets mTracking. In "distance" mode, reaching 1600 m calls finishTracking,
 * which fetches a heart-rate result from the Bluetooth manager and reports completion.
 */
package app.map;

import android.content.Context;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.welsanex.lepuble.ble.obj.HeartRateResult;

import app.ble.device.LepuBluetoothManager;
import app.callback.LocationResultListener;
import app.map.handler.SafeHandler;
import lepu.util.AppLog;

public class LocationTracker {

    public AMapLocationClient mLocationClient;
    public AMapLocation mLastLocation;
    /**
     * Running total in metres. Only addLocation raises it, and stop does not reset it.
     */
    public double mDistance = 0;
    public boolean mTracking = false;
    public long mDeltaTimeMs;
    /**
     * After setMode this is "time", "distance" or "default"; only "distance" finishes
     * automatically.
     */
    public String mMode = "time";
    public long mLastLocationTime;

    public void setListener(LocationResultListener listener) {
        if (mListener != null) mListener = null;
        mListener = listener;
    }

    public LocationResultListener mListener;


    /**
     * A null update reports code -1. An update whose latitude or longitude is not strictly
     * positive reports its own error code and is not added. Valid updates reach the listener even
     * when addLocation drops them.
     */
    private void handleLocation(AMapLocation location) {
        if (location == null) {
            if (mListener != null) mListener.onLocationError(-1);
            return;
        }
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        if (!(longitude > 0 && latitude > 0)) {
            if (mListener != null) mListener.onLocationError(location.getErrorCode());
            return;
        }
        log("onLocationChanged latitude:" + latitude + " longitude:" + longitude + " name:" + location.getPoiName());
        long time = location.getTime();
        addLocation(location);
        if (mListener != null) mListener.onLocationChanged(mDistance, location);
        // mLastLocation is non-null after addLocation and moves only on accepted positions, so the
        // time base for the next step stays on the last accepted one.
        mLastLocationTime = mLastLocation.getTime();
    }


    public void finishTracking() {
        log("completed mDistance:" + mDistance+" mLocationListener:"+(mListener!=null?mListener.toString():"null"));
        if (mListener != null) {
            // The distance is truncated to an int, e.g. 1599.8 m becomes 1599.
            HeartRateResult result = LepuBluetoothManager.getInstance().getHeartRateResult((int) mDistance);
            mListener.onCompleted(mDistance,result);
        }
    }


    public final void addLocation(AMapLocation location) {
        if (mLastLocation == null) {
            mLastLocation = location;
            return;
        }
        // Until tracking is enabled, each update replaces the starting point, so counting begins
        // from the last position before enableTracking.
        if (!mTracking) {
            mLastLocation = location;
            return;
        }
        double stepDistance = AMapUtils.calculateLineDistance(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), new LatLng(location.getLatitude(), location.getLongitude()));
        mDeltaTimeMs = location.getTime() - mLastLocationTime;
        // Updates whose timestamp is not later than the time base are dropped and leave the
        // starting point unchanged.
        if (mDeltaTimeMs <= 0) {
            log("not add - mDeltaTimeMs - " + mDeltaTimeMs);
            return;
        }
        // skip jumps faster than 40 m/s
        if (1000.0 * stepDistance > mDeltaTimeMs * 40) {
            // E.g. 100 m in 2000 ms gives 100000 > 80000 and is dropped, while 60 m in 2000 ms
            // gives 60000 and is kept.
            log("not add - betweenDis - " + stepDistance);
            return;
        }
        // A rejected step is measured again from the same old position on the next update.
        mDistance = mDistance + stepDistance;
        mLastLocation = location;
        if ("distance".equalsIgnoreCase(mMode)) {
            if (mDistance >= 1600) {
                finishTracking();
            }
        }
    }




    /**
     * Null, empty or unknown modes become "default". Matching is case-sensitive, so "Distance"
     * also becomes "default".
     */
    public void setMode(String mode) {
        if (TextUtils.isEmpty(mode)) {
            mMode = "default";
        } else {
            switch(mode) {
                case "time":
                case "distance":
                    mMode = mode;
                    break;
                default:
                    mMode = "default";
            }
        }
    }

    public void log(String s) {
        AppLog.logInfo("MapTestController", s);
    }

    public void clearListener() {
        mListener = null;
    }

    public void enableTracking(SafeHandler handler) {
        mTracking = true;
    }

    public void start(Context context) {
        if (context == null) return;
        try {
            // The client is built once and reused by later start calls until stop drops it.
            // Updates are requested every 2000 ms with GPS preferred.
            if (mLocationClient == null) {
                mLocationClient = new AMapLocationClient(context.getApplicationContext());
                AMapLocationClientOption locationOption = new AMapLocationClientOption();
                locationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Sport);
                locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                locationOption.setGpsFirst(true);
                locationOption.setHttpTimeOut(30000);
                locationOption.setInterval(2000);
                locationOption.setOnceLocation(false);
                locationOption.setWifiScan(true);
                locationOption.setDeviceModeDistanceFilter(20);
                locationOption.setLocationCacheEnable(true);
                mLocationClient.setLocationOption(locationOption);
                AMapLocationListener listener = this::handleLocation;
                mLocationClient.setLocationListener(listener);
            }
            mLocationClient.startLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The next start builds a fresh client; mDistance and mLastLocation are kept.
     */
    public void stop() {
        if (mLocationClient!=null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
        mTracking = false;
    }


}
