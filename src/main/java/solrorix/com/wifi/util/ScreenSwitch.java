/*
 * Opens and closes screens with fixed slide and fade animations.
 */
package solrorix.com.wifi.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ScreenSwitch {

    /**
     * 打开界面，结果回到 onActivityResult
     */
    public static void switchActivity(Activity activity, Class<?> target, Bundle bundle) {
        Intent intent = new Intent(activity, target);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // The request code is always 0, so receivers tell outcomes apart by resultCode alone, as
        // SetWifi and Setting do.
        activity.startActivityForResult(intent, 0);
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    public static void finish(Activity activity) {
        activity.finish();
        // overridePendingTransition must follow start or finish immediately to take effect.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
    }
}
