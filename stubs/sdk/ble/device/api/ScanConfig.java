// Stand-in for the QN scale SDK's scan settings as its scan receiver reads them.
package sdk.ble.device.api;

public class ScanConfig {
    protected int duration;
    protected boolean duplicateAllowed;
    protected boolean filterEnabled;

    /** Scan time in ms after which the scan stops; 0 scans until stopped. */
    public int getDuration() {
        return duration;
    }

    /** Whether a device already found is reported again. */
    public boolean isDuplicateAllowed() {
        return duplicateAllowed;
    }

    /** Whether only scales with their screen on are reported. */
    public boolean isFilterEnabled() {
        return filterEnabled;
    }
}
