// Stand-in for the QN scale SDK's scan-settings lookup for its scan receiver: the settings the
// SDK set at init (ScanConfigManager), else the defaults.
package lib.scale.core.config;

import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;

public class ScanConfigProvider {
    private static final ScanConfigProvider INSTANCE = new ScanConfigProvider();

    public static ScanConfigProvider getInstance() {
        return INSTANCE;
    }

    public sdk.ble.device.api.ScanConfig getConfig() {
        ScanConfig config = ScanConfigManager.getInstance().getConfig();
        return config != null ? config : ScanConfig.builder().build();
    }
}
