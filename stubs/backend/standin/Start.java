/*
 * The README's start: it does the host's part and no more. It starts the back-end stand-in, lets
 * Robolectric create MyApplication and launch the launcher activity with the launcher intent, starts
 * the service the app asked for, sends the connectivity broadcast Android sends, and prints the
 * texts the screen shows.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solrorix.com.wifi.ZZPush.MyService;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> home = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(home, launcher).setup().get();
            Intent service = shadowOf(app).getNextStartedService();
            Robolectric.buildService(MyService.class, service).create().startCommand(0, 1);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                SystemClock.sleep(50);
            }
            System.out.println("== " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
        } finally {
            backend.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
