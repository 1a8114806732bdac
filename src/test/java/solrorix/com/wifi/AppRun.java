/*
 * Base class for the app's Robolectric tests. Before each test it starts a fresh Backend and
 * clears the static login state in MyApplication; after each test it destroys every tracked Home
 * and stops the back end. Its helpers drive screens as a user would: typing into and clicking
 * views, following to the activity an Intent started, answering permission prompts, and passing
 * results back. await repeatedly idles the main looper and sleeps, because replies arrive on
 * network threads before they are posted to the main thread. Other helpers set up back-end state
 * directly: accounts, saved logins, bound monitors and members.
 */
package solrorix.com.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.mylhyl.acp.AcpActivity;

import solrorix.com.wifi.activity.Home;
import solrorix.com.wifi.application.MyApplication;
import solrorix.com.wifi.util.Tools;
import solrorix.com.wifi.util.UtilSharedPreference;
import standin.Backend;
import standin.Monitor;

/** Runs the app under Robolectric against the back-end stand-in, driving it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    protected Backend backend;
    protected Application app;
    private final List<ActivityController<Home>> homes = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        // Sends Robolectric's log output to stdout, so app logs appear in the test output.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        backend = Backend.start();
        app = RuntimeEnvironment.getApplication();
        // These statics persist from one test to the next in the shared process, so they are reset
        // here. Otherwise a previous test's login would carry over.
        MyApplication.accountid = "";
        MyApplication.account = "";
        MyApplication.accountPwd = "";
        MyApplication.member = null;
        MyApplication.bitmap = null;
        MyApplication.isLogin = false;
    }

    /** Destroys every Home a test opened: the process outlives a test, and a live Home hears what the next test does. */
    @After
    public void closeHomes() {
        homes.forEach(ActivityController::close);
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    /** Idles the main looper until the condition holds (network replies come from other threads). */
    protected void await(Callable<Boolean> condition) throws Exception {
        // Runs up to 500 rounds of idle, check, then a 20 ms sleep, so it fails with "timed out"
        // after roughly 10 seconds plus idle time. Because the condition is checked after idling,
        // queued main-thread work always runs first, even if the condition already holds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    protected void advance(int seconds) {
        // Runs the main-looper tasks that fall due within the given number of seconds of simulated
        // time, such as delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected void awaitToast(int id) throws Exception {
        final String text = app.getString(id);
        // String.valueOf turns a missing toast (null) into "null", so equals never throws.
        await(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        // Clears earlier toasts, so a check after this click sees only toasts that the click
        // caused.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
    }

    protected ActivityController<Home> launchHome() {
        // Starts Home with the launcher Intent, as a tap on the app icon would, and takes it
        // through setup until it is resumed and visible.
        return home(Robolectric.buildActivity(Home.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup());
    }

    protected ActivityController<Home> home(ActivityController<Home> home) {
        // Recorded so that closeHomes can destroy it after the test.
        homes.add(home);
        return home;
    }

    /** Opens the screen the activity started, as Android would. */
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Peeking first lets the assertions run and report. The second call then consumes the
        // Intent, so the next follow sees whatever activity was started after this one.
        Intent next = shadowOf(from).peekNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        shadowOf(from).getNextStartedActivity();
        // The new activity is built from the same Intent, so it receives the extras that were
        // sent. The screen that opened it stays open.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** The user answers the permission request that the screen's Acp call opened. */
    protected void answerPermissions(Activity from, boolean allow) {
        AcpActivity asking = follow(from, AcpActivity.class);
        // Acp opens its own AcpActivity, which in turn asks the system for permissions; this
        // checks that the request was made.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(asking).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // When allowing, the permissions are also granted to the app, so later permission
            // checks agree with the answer.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // Every requested permission receives the same answer.
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertTrue(asking.isFinishing());
    }

    /** Hands a finished screen's result back to the screen that opened it. */
    protected static void returnResult(Activity from, Activity to) {
        Intent started = shadowOf(to).peekNextStartedActivity();
        // If the opener started nothing new, an Intent naming the finished screen's class is built
        // so receiveResult has a request to match.
        shadowOf(to).receiveResult(started == null ? new Intent(to, from.getClass()) : started,
                shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    protected JSONArray call(String action, JSONObject params) throws Exception {
        // Calls the back end directly, bypassing the app.
        return backend.call(action, params);
    }

    /** Registers an account on the back end and returns its id. */
    protected String account(String username, String password) throws Exception {
        // The register reply is ignored, so calling this for an existing name still works as long
        // as the password matches. The id comes from the first login result.
        call("register", new JSONObject().put("username", username).put("password", Tools.getMd5Value(password)));
        return call("login", new JSONObject().put("username", username).put("password", Tools.getMd5Value(password)))
                .getJSONObject(0).getString("accountid");
    }

    /** Saves the login as the Login screen does after a successful login. */
    protected String loggedIn(String username, String password) throws Exception {
        String accountid = account(username, password);
        // Writes accountid, accountpsw and account, the keys that AccountTest reads after a real
        // login.
        UtilSharedPreference.saveString(app, "accountid", accountid);
        UtilSharedPreference.saveString(app, "accountpsw", Tools.getMd5Value(password));
        UtilSharedPreference.saveString(app, "account", username);
        return accountid;
    }

    /** A monitor that came online and is bound to the account. */
    protected Monitor boundMonitor(String accountid, String did) throws Exception {
        // comeOnline puts the monitor online with a fixed network name, password and MAC-style
        // address. set_did then binds it to the account with an empty password.
        Monitor monitor = new Monitor(backend, did, "12345678");
        monitor.comeOnline("HomeNet", "wifipass", "aa:bb:cc:dd:ee:ff");
        call("set_did", new JSONObject().put("accountid", accountid).put("did", did).put("password", ""));
        return monitor;
    }

    protected String member(String accountid, String name, String gender, String relationid) throws Exception {
        // Sends a fixed birthday string and empty avatar and relation fields, and returns the new
        // member's id from the first result.
        return call("add_member", new JSONObject().put("accountid", accountid).put("name", name).put("gender", gender)
                .put("birthday", "631152000").put("avatar", "").put("relation", "").put("relationid", relationid))
                .getJSONObject(0).getString("id");
    }
}
