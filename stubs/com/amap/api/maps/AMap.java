// Stand-in for AMap's map controller (the SDK is not served). It keeps what the code sets: the
// location source (activated while my-location is on; the fixes it reports are the blue dot),
// the UI settings, the camera zoom, the location style and the markers and polylines added.
package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public final UiSettings uiSettings = new UiSettings();
    public final List<Marker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    public LocationSource locationSource;
    public boolean myLocationEnabled;
    public Location myLocation;
    public MyLocationStyle myLocationStyle;
    public float zoom = 10;
    public boolean isLoaded;
    private OnMapLoadedListener loadedListener;
    private final LocationSource.OnLocationChangedListener myLocationListener = location -> myLocation = location;

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        // With no location source, this stub never gets a position, whereas the SDK then locates
        // the device on its own.
        if (locationSource == null) return;
        if (enabled) locationSource.activate(myLocationListener);
        else locationSource.deactivate();
    }

    public void moveCamera(CameraUpdate update) {
        zoom = update.zoom;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        loadedListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    void loaded() {
        if (isLoaded) return;
        isLoaded = true;
        if (loadedListener != null) loadedListener.onMapLoaded();
    }
}
