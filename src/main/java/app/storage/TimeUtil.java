/*
 * Builds upper-case hex time packets for a device and converts numbers and date strings. Both
 * packet builders read the current time through DateUtil, write each two-digit field as one byte
 * and end with a one-byte checksum.
 */
package app.storage;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

    /**
     * Rounds the exact binary value of the double, so 2.25 becomes 2.3, but 0.15, which is stored
     * slightly below, becomes 0.1.
     */
    public static double roundToOneDecimal(double input) {
        BigDecimal bd = new BigDecimal(input);
        bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }
    public static String buildCurrentTimePacket() {
        String currentTime = DateUtil.formatNow("yy-MM-dd-HH-mm-ss");

        String[] times = currentTime.split("-");

        int yearYY = Integer.parseInt(times[0]);
        int monthMM = Integer.parseInt(times[1]);
        int dayDD = Integer.parseInt(times[2]);
        int hourHH = Integer.parseInt(times[3]);
        int minuteMM = Integer.parseInt(times[4]);
        byte[] bytes = new byte[11];
        bytes[0] = 90;
        bytes[1] = 11;
        bytes[2] = 5;
        bytes[3] = (byte) yearYY;
        bytes[4] = (byte) monthMM;
        bytes[5] = (byte) dayDD;
        bytes[6] = (byte) hourHH;
        bytes[7] = (byte) minuteMM;

        // Every summed byte here is below 128, so sign extension does not arise; the cast keeps
        // the low 8 bits, so a total of 300 stores 44.
        int sum = bytes[0] + bytes[1] + bytes[2] + bytes[3] + bytes[4] + bytes[5] + bytes[6] + bytes[7];

        bytes[8] = (byte) sum;

        bytes[9] = 0;
        bytes[10] = 0;

        String encodeHex = HexUtil.encodeHex(bytes);
        return encodeHex.toUpperCase();
    }

    /**
     * Returns 20 hex characters, nine bytes (90, 10, the command, then six time fields) plus a
     * checksum, or an empty string when the time does not split into six fields.
     */
    public static String buildPacket(int command) {
        String currentTime = DateUtil.formatNow("yy-MM-dd-HH-mm-ss");

        String[] data_array = currentTime.split("-");
        String result = "";
        if (data_array.length == 6) {

            int year = Integer.parseInt(data_array[0]);
            int month = Integer.parseInt(data_array[1]);
            int day = Integer.parseInt(data_array[2]);
            int hour = Integer.parseInt(data_array[3]);
            int minute = Integer.parseInt(data_array[4]);
            int second = Integer.parseInt(data_array[5]);

            // The sum uses the full int command, while the packet byte keeps only its low 8 bits.
            int add = 100 + command + year + month + day + hour + minute + second + 2;

            // Only sums above 255 are reduced, and they are reduced modulo 255: a sum of 300
            // becomes 45, written as 2D.
            if (add > 255) {
                add = add % 255;
            }

            String left = HexUtil.encodeHex(new byte[]{(byte) 90, (byte) 10, (byte) command, (byte) year, (byte) month, (byte) day, (byte) hour, (byte) minute, (byte) second});
            String right = HexUtil.encodeHex(new byte[]{(byte) add});
            int length = right.length();
            result = String.format("%s%s", left, right.substring(length - 2, length));
            result = result.toUpperCase();
        }

        return result;
    }


    /**
     * Parses in the default time zone; when parsing fails, the stack trace is printed and the time
     * of the call is returned instead.
     */
    public static long parseToMillis(String input) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = new Date();
        try {
            date = format.parse(input);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date.getTime();
    }
}
