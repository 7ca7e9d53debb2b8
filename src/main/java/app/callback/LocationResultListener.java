/*
 * LocationTracker reports valid positions with the running metres, the finish with a heart-rate
 * result, and error codes here.
 */
package app.callback;

import com.amap.api.location.AMapLocation;
import com.welsanex.lepuble.ble.obj.HeartRateResult;

public interface LocationResultListener {
    void onLocationChanged(double distance, AMapLocation location);
    void onCompleted(double distance, HeartRateResult result);
    void onLocationError(int code);
}
