/*
 * Formats millisecond strings as dates and parses dates back to seconds, all in the device's
 * default time zone with Locale.US.
 */
package solrorix.com.wifi.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUntil {

    /**
     * 毫秒 转 yyyy年MM月dd日HH时mm分
     */
    public static String long2StrTime(String millis) {
        return format("yyyy年MM月dd日HH时mm分", millis);
    }

    /**
     * 毫秒 转 yyyy-MM-dd HH:mm
     */
    public static String getStrTime3(String millis) {
        return format("yyyy-MM-dd HH:mm", millis);
    }

    /**
     * yyyy-MM-dd 转 秒
     */
    public static String getlongTime2(String date) {
        try {
            // Parsed at local midnight, then divided by 1000 to give whole seconds.
            return String.valueOf(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date).getTime() / 1000);
        } catch (ParseException e) {
            return "";
        }
    }

    private static String format(String pattern, String millis) {
        // millis must be decimal digits; Long.parseLong throws otherwise.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(Long.parseLong(millis)));
    }
}
