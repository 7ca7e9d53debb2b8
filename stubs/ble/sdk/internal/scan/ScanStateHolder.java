// Stand-in for the QN scale SDK's holder of the current scan state.
package ble.sdk.internal.scan;

public class ScanStateHolder {
    private static final ScanStateHolder INSTANCE = new ScanStateHolder();
    private ScanState state;

    public static ScanStateHolder getInstance() {
        return INSTANCE;
    }

    public ScanState getState() {
        return state;
    }

    public void setState(ScanState state) {
        this.state = state;
    }
}
