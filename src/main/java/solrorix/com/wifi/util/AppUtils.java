/*
 * Returns this app's versionCode from PackageManager, or 0 when the package lookup throws
 * NameNotFoundException.
 */
package solrorix.com.wifi.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    public static int getVerCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
