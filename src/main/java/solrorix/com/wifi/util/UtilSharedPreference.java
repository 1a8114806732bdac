/*
 * Stores and reads app settings in one private SharedPreferences file named "config", using get
 * and save pairs for String, boolean and int. Serializable objects use the same string storage.
 * They are Java-serialized, Base64-encoded and saved as a string under their key, then read back
 * the reverse way. Writes use apply, so the in-memory values change at once and the disk write
 * happens later.
 */
package solrorix.com.wifi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class UtilSharedPreference {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static void saveString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static String getStringValue(Context context, String key, String defValue) {
        return preferences(context).getString(key, defValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * A missing key reads as false, because unlike the other getters this one takes no caller
     * default.
     */
    public static boolean getBooleanValue(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }

    public static void saveInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static int getIntValue(Context context, String key, int defValue) {
        return preferences(context).getInt(key, defValue);
    }

    /**
     * 保存可序列化对象
     */
    public static void saveObjectToShare(Context context, String key, Serializable object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            // NO_WRAP keeps the Base64 text on one line, and the reader decodes with the same
            // flag. If writing fails, for example because a field inside the object cannot be
            // serialized, the stack trace is printed and nothing is saved.
            saveString(context, key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Object getObjectFromShare(Context context, String key) {
        // The empty default marks "never saved", so a missing key returns null without any attempt
        // to deserialize.
        String saved = getStringValue(context, key, "");
        if (saved.isEmpty()) {
            return null;
        }
        try {
            // Any decode or deserialization failure returns null, just as a missing key does.
            // Callers must cast the result to the type they stored.
            return new ObjectInputStream(new ByteArrayInputStream(Base64.decode(saved, Base64.NO_WRAP))).readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
