/*
 * Gives push code a connectivity check and string storage in the private "zzpush"
 * SharedPreferences file, both reached through the LitePal application context.
 */
package solrorix.com.wifi.ZZPush.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.litepal.LitePalApplication;

import solrorix.com.wifi.util.Tools;

public class ZZPushUtils {

    public static boolean isOnline() {
        return Tools.isNetworkAvailable(LitePalApplication.getContext());
    }

    public static String getSharedString(String key) {
        // An absent key reads as an empty string, never null.
        return preferences().getString(key, "");
    }

    public static void saveSharedString(String key, String value) {
        // apply() writes to disk in the background, while later reads see the new value at once.
        preferences().edit().putString(key, value).apply();
    }

    private static SharedPreferences preferences() {
        return LitePalApplication.getContext().getSharedPreferences("zzpush", Context.MODE_PRIVATE);
    }
}
