// Stand-in for the InBody SDK's constants (app.ble.BtConstants; the vendor SDK is not served): the mask of the
// relay's notification types the user lets through to the band (16 bits), kept in the app's prefs, all on
// until set.
package app.ble;

import android.content.Context;

public final class BtConstants {
    /** The SDK readies its message tables here before a send; this stand-in has none. */
    public static void prepare() {
    }

    public static int getNotificationMask(Context context, String user) {
        return context.getSharedPreferences("IB_ANP", Context.MODE_PRIVATE).getInt("notification_mask" + user, 0xFFFF);
    }
}
