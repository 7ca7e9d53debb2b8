package bluetoothkit.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

/** Stand-in for BluetoothKit's connect response: code 0 with the profile, -1 on failure. */
public interface ConnectResponse {
    void onResponse(int code, BleGattProfile profile);
}
