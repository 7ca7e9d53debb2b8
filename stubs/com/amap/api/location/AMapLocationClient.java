// Stand-in for AMap's location client (the SDK is not served): so far the privacy-compliance
// flags the app sets after the user agrees; the SDK may locate only once they are set.
package com.amap.api.location;

import android.content.Context;

public class AMapLocationClient {
    static boolean privacyAgreed;
    static boolean privacyShown;
    static boolean privacyContained;

    public static void updatePrivacyAgree(Context context, boolean agreed) {
        privacyAgreed = agreed;
    }

    public static void updatePrivacyShow(Context context, boolean shown, boolean contained) {
        privacyShown = shown;
        privacyContained = contained;
    }
}
