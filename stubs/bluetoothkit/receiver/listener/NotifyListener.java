package bluetoothkit.receiver.listener;

/** Stand-in for BluetoothKit's listener of notification state changes (0 enabled, -1 failed). */
public abstract class NotifyListener {
    public abstract void onNotifyChanged(String mac, int status);
}
