// Stand-in for the QN scale SDK's date helpers.
package ble.sdk.internal.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /** Negative when the date's day is after today, 0 for today, positive before. */
    public static int compareWithToday(Date date) {
        Calendar today = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        int byYear = Integer.compare(today.get(Calendar.YEAR), day.get(Calendar.YEAR));
        return byYear != 0 ? byYear : Integer.compare(today.get(Calendar.DAY_OF_YEAR), day.get(Calendar.DAY_OF_YEAR));
    }

    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }
}
