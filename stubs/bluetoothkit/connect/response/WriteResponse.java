package bluetoothkit.connect.response;

/** Stand-in for BluetoothKit's write response: 0 written, -1 failed. */
public interface WriteResponse {
    void onResponse(int code);
}
