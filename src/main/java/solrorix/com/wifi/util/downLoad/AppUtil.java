/*
 * Static holder for the Application, which must be set before BGAUpgradeUtil uses it.
 */
package solrorix.com.wifi.util.downLoad;

import android.app.Application;

public class AppUtil {
    public static Application sApp;
}
