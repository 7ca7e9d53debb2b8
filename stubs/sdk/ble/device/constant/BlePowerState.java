// Stand-in for the QN scale SDK's Bluetooth power states.
package sdk.ble.device.constant;

public enum BlePowerState {
    PoweredOff, PoweredOn
}
