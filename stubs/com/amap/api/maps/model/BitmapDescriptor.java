// Stand-in for AMap's marker image (the SDK is not served): the drawable resource it was made from.
package com.amap.api.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
