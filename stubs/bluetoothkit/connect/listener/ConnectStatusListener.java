package bluetoothkit.connect.listener;

/** Stand-in for BluetoothKit's connection status listener: 16 connected, 32 disconnected. */
public abstract class ConnectStatusListener {
    public abstract void onConnectStatusChanged(String mac, int status);
}
