// Stand-in for AMap's my-location style (the SDK is not served): keeps what the code sets.
package com.amap.api.maps.model;

public class MyLocationStyle {
    public int myLocationType;
    public float strokeWidth;
    public int radiusFillColor;
    public int strokeColor;
    public BitmapDescriptor myLocationIcon;

    public MyLocationStyle myLocationType(int type) {
        myLocationType = type;
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        radiusFillColor = color;
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        myLocationIcon = icon;
        return this;
    }
}
