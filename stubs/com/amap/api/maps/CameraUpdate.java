// Stand-in for AMap's camera update (the SDK is not served): a zoom level.
package com.amap.api.maps;

public class CameraUpdate {
    final float zoom;

    CameraUpdate(float zoom) {
        this.zoom = zoom;
    }
}
