// Stand-in for AMap's location source interface (the SDK is not served): the map activates it
// with a listener that takes the fixes to show as the user's position.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
