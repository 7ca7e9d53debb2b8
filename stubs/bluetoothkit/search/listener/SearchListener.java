package bluetoothkit.search.listener;

import com.inuker.bluetooth.library.search.SearchResult;

/** Stand-in for BluetoothKit's search listener. */
public interface SearchListener {
    void onSearchStarted();

    void onDeviceFound(SearchResult device);

    void onSearchStopped();

    void onSearchCanceled();
}
