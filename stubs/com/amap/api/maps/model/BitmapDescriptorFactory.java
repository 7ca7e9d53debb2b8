// Stand-in for AMap's marker image factory (the SDK is not served).
package com.amap.api.maps.model;

/**
 * Wraps the resource id without loading any image, whereas AMap's factory decodes the drawable
 * into a bitmap.
 */
public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
