// Stand-in for the QN scale SDK's connection listener as its API class names it; the same
// listener as sdk.ble.device.listener.BleConnectionCallback, which the SDK's receiver takes.
package device.sdk.core.listener;

public interface BleConnectionCallback extends sdk.ble.device.listener.BleConnectionCallback {
}
