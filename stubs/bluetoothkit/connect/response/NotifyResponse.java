package bluetoothkit.connect.response;

import java.util.UUID;

/** Stand-in for BluetoothKit's notify response: code 0 once enabled, then each notified value. */
public interface NotifyResponse {
    void onResponse(int code);

    void onNotify(UUID service, UUID character, byte[] value);
}
