// Stand-in for AMap's location listener (the SDK is not served).
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
