// Stand-in for the QN scale SDK's scan filters: it knows no other makers' scales or devices,
// and the app's authorisation restricts no models.
package lib.scale.core.filter;

import com.dravanex.qnble.scanner.ScanResult;

public class ScanFilterUtils {
    public static boolean isOtherScale(ScanResult result) {
        return false;
    }

    public static boolean isOtherDevice(ScanResult result) {
        return false;
    }

    public static boolean isAllowedDevice(ScanResult result) {
        return true;
    }
}
