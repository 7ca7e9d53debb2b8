/*
 * Formats dates as text; formatNow and formatDate render in GMT+8 with a new formatter on each
 * call.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

	/**
	 * The two shared formatters use the device's default time zone, unlike formatDate.
	 */
	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
			Locale.getDefault());

	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	@SuppressLint("SimpleDateFormat")
	public static String formatNow(String pattern) {
		return formatDate(pattern, new Date());
	}

	public static String formatDate(String pattern, Date date) {

		// A null or empty pattern falls back to date and time to the second.
		if (TextUtils.isEmpty(pattern)) {
			pattern = "yyyy-MM-dd HH:mm:ss";
		}

		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		TimeZone timeZoneSH = TimeZone.getTimeZone("GMT+8");
		sdf.setTimeZone(timeZoneSH);
		return sdf.format(date);
	}
}
