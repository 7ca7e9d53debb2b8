// Stand-in for the QN scale SDK's discovery listener as its API class names it; the same
// listener as sdk.ble.device.listener.ScanCallback, which the SDK's scan receiver takes.
package device.sdk.core.listener;

import sdk.ble.device.listener.ScanCallback;

public interface BleDeviceDiscoveryListener extends ScanCallback {
}
