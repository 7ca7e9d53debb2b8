package lepu.util;

import java.text.DecimalFormat;

public class TimeFormatter {

    /**
     * Hours are not wrapped, and more than 99 hours gives more digits. For example, 3,725,000 ms
     * gives "01:02:05".
     */
    public static String formatDurationHms(long milliseconds) {
        int seconds = (int) (milliseconds / 1000);
        int tH = seconds / 3600;
        seconds = seconds % 3600;

        int tmm = seconds / 60;
        int tss = seconds % 60;

        String ts = new DecimalFormat("00").format(tH) + ":";
        ts += new DecimalFormat("00").format(tmm) + ":";
        ts += new DecimalFormat("00").format(tss);

        return ts;
    }

    public static String formatDurationMs(long milliseconds) {
        long seconds = milliseconds / 1000;
        // Hours are dropped, so 3,725,000 ms gives "02:05" and one hour exactly gives "00:00".
        long tmm = seconds % 3600 / 60;
        long tss = seconds % 60;

        String ts = new DecimalFormat("00").format(tmm) + ":";
        ts += new DecimalFormat("00").format(tss);

        return ts;
    }
}
