// Stand-in for AMap's map UI settings (the SDK is not served): keeps the flags the code sets.
package com.amap.api.maps;

/**
 * Stores the flags its setters get but shows or hides no control, as AMap's UiSettings does.
 */
public class UiSettings {
    public boolean myLocationButtonEnabled;
    public boolean zoomControlsEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
