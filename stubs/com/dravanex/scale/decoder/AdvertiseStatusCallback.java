// Stand-in for the QN scale SDK's advertising result callback.
package com.dravanex.scale.decoder;

public interface AdvertiseStatusCallback {
    void onStartSuccess();

    void onStartFailure();
}
