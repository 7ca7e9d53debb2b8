/*
 * Scan listener that reports the start, each device found, a normal stop and a cancellation.
 */
package ble.callback;

import com.inuker.bluetooth.library.search.SearchResult;

public interface BleSearchCallback {

    void onSearchStarted();

    void onDeviceFound(SearchResult device);

    void onSearchStopped();

    void onSearchCanceled();

}
