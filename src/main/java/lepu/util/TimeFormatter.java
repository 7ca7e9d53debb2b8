/*
 * Formats a duration in milliseconds as zero-padded clock text, either hours, minutes and seconds
 * or minutes and seconds only; fractions of a second are dropped.
 */
package lepu.util;

import java.text.DecimalFormat;

public class TimeFormatter {

    /**
     * For 3725000 ms: 3725 s is 1 hour with 125 s left, which is 2 min 5 s, so the result is
     * "01:02:05". Hours have no upper limit, so 100 or more hours print as three digits.
     */
    public static String formatDurationHms(long milliseconds) {
        int seconds = (int) (milliseconds / 1000);
        int hours = seconds / 3600;
        seconds = seconds % 3600;

        int minutes = seconds / 60;
        int secs = seconds % 60;

        String text = new DecimalFormat("00").format(hours) + ":";
        text += new DecimalFormat("00").format(minutes) + ":";
        text += new DecimalFormat("00").format(secs);

        return text;
    }

    /**
     * Whole hours are left out. For 3725000 ms, the 125 s past the hour give "02:05".
     */
    public static String formatDurationMs(long milliseconds) {
        long seconds = milliseconds / 1000;
        long minutes = seconds % 3600 / 60;
        long secs = seconds % 60;

        String text = new DecimalFormat("00").format(minutes) + ":";
        text += new DecimalFormat("00").format(secs);

        return text;
    }
}
