// Stand-in for the QN scale SDK's scan settings with their builder; the default scans until
// stopped, reports each device once and does not filter.
package com.dravanex.qnble.scanner;

public class ScanConfig extends sdk.ble.device.api.ScanConfig {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final ScanConfig config = new ScanConfig();

        public ScanConfig build() {
            return config;
        }
    }
}
