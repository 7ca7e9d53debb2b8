// Stand-in for the QN scale SDK's scan state: passive scanning, advertising and the unit value
// the app would broadcast to broadcast scales (none of them set by the app).
package ble.sdk.internal.scan;

public class ScanState {
    private boolean passiveScan;
    private boolean advertiseEnabled;
    private int broadcastValue;

    public boolean isPassiveScan() {
        return passiveScan;
    }

    public boolean isAdvertiseEnabled() {
        return advertiseEnabled;
    }

    public int getBroadcastValue() {
        return broadcastValue;
    }

    public void setBroadcastValue(int broadcastValue) {
        this.broadcastValue = broadcastValue;
    }

    /** The scale unit for a broadcast unit value; both use the same codes. */
    public static int toScaleUnit(int broadcastValue) {
        return broadcastValue;
    }
}
