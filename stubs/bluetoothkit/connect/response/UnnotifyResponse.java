package bluetoothkit.connect.response;

/** Stand-in for BluetoothKit's unnotify response. */
public interface UnnotifyResponse {
    void onResponse(int code);
}
