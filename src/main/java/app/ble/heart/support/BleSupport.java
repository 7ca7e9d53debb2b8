/*
 * Holds one process-wide flag: isNewApi is true only on Android O or newer after
 * setLe2MPhySupported(true) has been called.
 */
package app.ble.heart.support;

import android.os.Build;

/** Whether the adapter can use LE 2M PHY, recorded before scanning. */
public class BleSupport {
    private static boolean le2MPhySupported = false;

    public static void setLe2MPhySupported(boolean supported) {
        le2MPhySupported = supported;
    }

    public static boolean isNewApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && le2MPhySupported;
    }
}
