/*
 * Checks for a Bluetooth adapter and asks the system to turn Bluetooth on.
 */
package glucose.ble.scan.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

/**
 * Bluetooth support and the system's request to turn Bluetooth on.
 */
public class BleUtils {

    public static boolean isSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static void requestBluetoothEnable(Context context) {
        // NEW_TASK lets a non-activity context start it; no result comes back to the caller.
        context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
