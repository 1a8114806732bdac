/*
 * Converts Bitmaps to PNG bytes and back, and bytes to lowercase hex text and back, two characters
 * per byte.
 */
package solrorix.com.wifi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * 头像以十六进制文本传输
 */
public class BitMapTools {

    public static String bytesToHexString(byte[] src) {
        StringBuilder hex = new StringBuilder();
        for (byte b : src) {
            // & 0xff gives the 0–255 value, so byte -1 prints as ff.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public static byte[] hexStringToBytes(String hex) {
        // The length is halved, so an odd trailing character is dropped: "abc" gives one byte
        // 0xab. A non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static byte[] convertBitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static Bitmap convertBytesToBimap(Context context, byte[] bytes) {
        // Returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
