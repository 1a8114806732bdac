/*
 * Static helpers for network checks, input validation, MD5 hex, reading fields from JSON replies,
 * and time zone text. getErrorCode and getAction share one lenient parser that returns "" rather
 * than throwing.
 */
package solrorix.com.wifi.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.TimeZone;

import org.json.JSONObject;

public class Tools {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 推送服务器是否有应答
     */
    public static boolean ping() {
        try (Socket socket = new Socket()) {
            // Succeeds once a TCP connection opens within 3000 ms; no data is sent, and the socket
            // closes on leaving the try.
            socket.connect(new InetSocketAddress("push.example", 65000), 3000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to nearest: 3 dp at density 1.5 is 4.5, plus 0.5
        // gives 5.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isNumeric(String str) {
        // matches needs the whole string to fit, so "" and "12a" are false.
        return str.matches("\\d+");
    }

    public static boolean isMobileNO(String mobiles) {
        // Eleven digits: a leading 1, then a digit from 3 to 9, then nine more.
        return mobiles.matches("1[3-9]\\d{9}");
    }

    public static boolean isEmail(String email) {
        return email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    public static String getMd5Value(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getErrorCode(String respond) {
        return field(respond, "error");
    }

    public static String getAction(String respond) {
        return field(respond, "action");
    }

    private static String field(String respond, String name) {
        try {
            // optString turns a numeric value into text, so {"error":0} gives "0", and a missing
            // key gives "".
            return new JSONObject(respond).optString(name);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 去掉 JSON 前后多余的字符；"Exception" 原样返回
     */
    public static String toCorrectJson(String respond) {
        int start = respond.indexOf('{');
        int end = respond.lastIndexOf('}');
        // Keeps the span from the first { to the last }: x{"a":1} followed by a newline gives
        // {"a":1}.
        return start < 0 || end < start ? respond : respond.substring(start, end + 1);
    }

    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * 当前时区，如 GMT+08:00
     */
    public static String getCurrentTimeZone() {
        // The raw offset ignores daylight saving; UTC+5:30 gives 330 minutes, printed GMT+05:30,
        // and -210 prints GMT-03:30.
        int minutes = TimeZone.getDefault().getRawOffset() / 60000;
        return String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    /**
     * 东时区（含零时区）的数据时间加8小时，西时区减8小时
     */
    public static boolean isAddEight(String timeZone) {
        // Only the GMT- prefix returns false, so GMT+00:00 from getCurrentTimeZone returns true.
        return !timeZone.startsWith("GMT-");
    }
}
