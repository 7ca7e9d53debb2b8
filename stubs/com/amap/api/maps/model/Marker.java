// Stand-in for AMap's marker on the map (the SDK is not served).
package com.amap.api.maps.model;

/**
 * Position and icon are fixed at construction, with no setters such as AMap's Marker.setPosition.
 */
public final class Marker {
    public final LatLng position;
    public final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
    }
}
