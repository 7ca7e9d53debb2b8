// Stand-in for AMap's polyline on the map (the SDK is not served): the points it is drawn through.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    public final float width;
    public final int color;
    public List<LatLng> points;

    public Polyline(PolylineOptions options) {
        width = options.width;
        color = options.color;
        points = new ArrayList<>(options.getPoints());
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }
}
