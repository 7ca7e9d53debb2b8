/*
 * Static helpers for the glucose meter: preference reads and writes through PrefsStore, a
 * Bluetooth hardware check, and short toasts.
 */
package meter.ble.glucose.common;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.widget.Toast;

import app.storage.PrefsStore;

/**
 * The glucose meter's settings and the last record sequence read from each meter (by serial
 * number), kept in the app's preferences store.
 */
public class BleUtils2 {

    public static boolean getBoolean(Context context, String key) {
        return PrefsStore.INSTANCE.getBoolean(key, context);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        PrefsStore.INSTANCE.putBoolean(key, value, context);
    }

    public static void saveLastSequence(Context context, String serial, int sequence) {
        // Keyed per meter by serial number; a null serial gives a key ending in null.
        PrefsStore.INSTANCE.put("glucose_last_sequence_" + serial, sequence, context);
    }

    /** -1 when nothing was read from that meter yet. */
    public static int getLastSequence(Context context, String serial) {
        // Reads the key that saveLastSequence writes directly from the SharedPreferences returned
        // by getSps.
        return PrefsStore.INSTANCE.getSps(context).getInt("glucose_last_sequence_" + serial, -1);
    }

    public static boolean isBleSupported() {
        // getDefaultAdapter returns null on devices without Bluetooth.
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
