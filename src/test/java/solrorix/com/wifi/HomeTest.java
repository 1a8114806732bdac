/*
 * Drives the blood-pressure app's Home screen under Robolectric against a test back end and a
 * simulated monitor. It checks member choice, adding, editing and deleting members, the chart, the
 * status text, the record list, pushed readings and locale changes. Each test builds server state
 * first, mostly through family, then opens Home and waits with await for its asynchronous loads.
 * The helpers read Home's views, the latest popup and the latest dialog. Push tests start
 * MyService through pushReady and keep it in the shared service field, which stopService tears
 * down after each test.
 */
package solrorix.com.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import solrorix.com.wifi.ZZPush.MyService;
import solrorix.com.wifi.ZZPush.common.utils.ZZPushUtils;
import solrorix.com.wifi.activity.AddMember;
import solrorix.com.wifi.application.MyApplication;
import solrorix.com.wifi.bean.DataJavaBean;
import solrorix.com.wifi.activity.Home;
import solrorix.com.wifi.activity.Recode;
import solrorix.com.wifi.hemadynamometer.R;
import solrorix.com.wifi.litepalbean.DbMember;
import solrorix.com.wifi.util.TimeUntil;
import solrorix.com.wifi.util.Tools;
import solrorix.com.wifi.view.ChartView_wai;
import standin.Monitor;

public class HomeTest extends AppRun {
    /**
     * Set by family from loggedIn and used by the later server calls in the same test.
     */
    private String accountid;
    /**
     * Bound in family. measure takes a member index, high, low and heart values, and its return
     * value is used as a data id to query or await that reading.
     */
    private Monitor monitor;
    /**
     * Non-null only while a push test is running the service, so stopService does its teardown
     * only then. The last push test destroys the service itself and nulls this field.
     */
    private ServiceController<MyService> service;

    /** Ends the push service offline, so that none of its threads reconnects into a later test. */
    @After
    public void stopService() throws Exception {
        if (service != null) {
            // The network is cleared before destroy and the back end is stopped after it. The
            // sleep gives the service's threads time to see both before the next test begins.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            service.destroy();
            backend.stop();
            Thread.sleep(300);
        }
    }

    /** Logged in with a bound monitor and these members (name, relationid), in the order added. */
    private void family(String... members) throws Exception {
        // Members come as a flat list of name and relationid pairs, so family("Dad", "0", "Mum",
        // "1") adds two members. An odd count would read past the end of the array.
        accountid = loggedIn("13800138000", "secret");
        monitor = boundMonitor(accountid, "BP0001");
        for (int i = 0; i < members.length; i += 2) {
            member(accountid, members[i], "1", members[i + 1]);
        }
    }

    private static String shown(Home home) {
        // Name of the currently selected member, as Home shows it in tv_login.
        return ((TextView) home.findViewById(R.id.tv_login)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<DataJavaBean.Data> chart(Home home) {
        LinearLayout wai = home.findViewById(R.id.relaer_wai);
        // Null until Home has put a view into relaer_wai. After that it returns the points held by
        // the first child, which is cast to ChartView_wai.
        return wai.getChildCount() == 0 ? null : ((ChartView_wai) wai.getChildAt(0)).points;
    }

    private void awaitShown(Home home, String name) throws Exception {
        await(() -> shown(home).equals(name));
    }

    private ListView memberList() {
        // Reads from the most recent popup, so iv_member must have been clicked first.
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_memberlist);
    }

    private View memberRow(int position) {
        ListView list = memberList();
        // Builds a fresh row from the adapter instead of finding a laid-out child, so clicks reach
        // the listeners the adapter sets on that row.
        return list.getAdapter().getView(position, null, list);
    }

    private static void confirm() {
        // Takes the latest dialog to be the yes/no confirm and accepts it through tv_yes.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_yes).performClick();
    }

    @Test
    public void startShowsSavedMemberThenServerMembersChartAndToday() throws Exception {
        // The server names the member "Server name", while the local DbMember row for the same
        // memberid says "Saved name". Home shows the saved name right after create and the server
        // name once its load finishes.
        family("Server name", "0");
        monitor.measure(0, 120, 80, 70);
        String memberid = call("get_member", new JSONObject().put("accountid", accountid)).getJSONObject(0).getString("memberid");
        new DbMember(memberid, "Saved name", "1", "", "", "", "0", accountid).save();

        // Built with the launcher intent, so Home is created as if started from the app icon.
        ActivityController<Home> controller = home(Robolectric.buildActivity(Home.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create());
        // Creating Home alone starts the push service.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Home home = controller.get();
        assertEquals("Saved name", MyApplication.member.getName());
        controller.start().resume().visible();
        awaitShown(home, "Server name");
        await(() -> chart(home) != null && chart(home).size() == 1);
        Calendar today = Calendar.getInstance();
        // Calendar months start at zero, hence the +1, and the fields are not zero-padded: month
        // index 2 is printed as 3.
        assertEquals("Today: " + today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-"
                + today.get(Calendar.DATE), text(home.getWindow().getDecorView(), R.id.tv_today));
    }

    @Test
    public void choosingAMemberShowsItsNameAndReadings() throws Exception {
        // Mum is added last and is selected at launch. Member index 1 is Mum, so both readings are
        // hers.
        family("Dad", "0", "Mum", "1");
        monitor.measure(1, 118, 76, 66);
        monitor.measure(1, 121, 79, 64);
        Home home = launchHome().get();
        awaitShown(home, "Mum");
        await(() -> chart(home).size() == 2);
        click(home, R.id.iv_member);
        // A non-null token means the popup was attached to Home's window.
        assertNotNull(((WindowManager.LayoutParams) memberList().getRootView().getLayoutParams()).token);
        assertEquals(2, memberList().getAdapter().getCount());
        // Row 1 holds Dad while Mum is selected.
        View dad = memberRow(1);
        assertEquals("Dad", text(dad, R.id.tv_name));
        dad.findViewById(R.id.rl_content).performClick();
        assertEquals("Dad", shown(home));
        // Dad has no readings, so the chart empties after the switch.
        await(() -> chart(home).isEmpty());
    }

    /** Opens AddMember from the member popup. */
    private AddMember addMember(Home home) {
        click(home, R.id.iv_member);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rl_addmember).performClick();
        return follow(home, AddMember.class);
    }

    @Test
    public void addMemberJoinsTheListAndIsSelected() throws Exception {
        family("Dad", "0");
        Home home = launchHome().get();
        awaitShown(home, "Dad");
        AddMember add = addMember(home);
        // Each save names only the first missing field, in this order: name, birthday, sex,
        // relation.
        click(add, R.id.tv_right);
        assertEquals(app.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
        type(add, R.id.et_name, "Kid");
        click(add, R.id.tv_right);
        assertEquals(app.getString(R.string.age_empty), ShadowToast.getTextOfLatestToast());
        type(add, R.id.et_birthday, "2015-06-01");
        click(add, R.id.tv_right);
        assertEquals(app.getString(R.string.sex_empty), ShadowToast.getTextOfLatestToast());
        ((RadioButton) add.findViewById(R.id.rb_female)).setChecked(true);
        click(add, R.id.tv_right);
        assertEquals(app.getString(R.string.person_empty), ShadowToast.getTextOfLatestToast());
        ((RadioButton) add.findViewById(R.id.rb_second_person)).setChecked(true);
        click(add, R.id.tv_right);
        // AddMember finishes only after the save has gone through, so the test waits before
        // handing the result back to Home.
        await(add::isFinishing);
        returnResult(add, home);
        assertEquals("Kid", shown(home));
        assertEquals(2, memberList().getAdapter().getCount());
        JSONObject kid = call("get_member", new JSONObject().put("accountid", accountid)).getJSONObject(1);
        // rb_female gives gender "0" and rb_second_person gives relationid "1". The birthday is
        // compared in the form TimeUntil.getlongTime2 produces for the typed date.
        assertEquals("Kid|0|1|" + TimeUntil.getlongTime2("2015-06-01"), kid.getString("name") + "|" + kid.getString("gender")
                + "|" + kid.getString("relationid") + "|" + kid.getString("birthday"));
    }

    @Test
    public void aNewMyselfMemberTakesTheRelationFromTheOldOne() throws Exception {
        family("Anna", "0");
        Home home = launchHome().get();
        awaitShown(home, "Anna");
        AddMember add = addMember(home);
        type(add, R.id.et_name, "Ben");
        type(add, R.id.et_birthday, "1985-03-02");
        ((RadioButton) add.findViewById(R.id.rb_male)).setChecked(true);
        ((RadioButton) add.findViewById(R.id.rb_first_person)).setChecked(true);
        click(add, R.id.tv_right);
        await(add::isFinishing);
        returnResult(add, home);
        // Once Ben is saved as first person, the older first-person member's relationid changes
        // from 0 to 9.
        await(() -> call("get_member", new JSONObject().put("accountid", accountid)).getJSONObject(0).getString("relationid").equals("9"));
        // A reading taken with member index 0 is now recorded under Ben, the new relationid-0
        // member.
        String dataid = monitor.measure(0, 120, 80, 70);
        assertEquals("Ben", call("get_one_bloodpressure", new JSONObject().put("dataid", dataid)).getJSONObject(0).getString("name"));
    }

    @Test
    public void editingTheCurrentMemberRenamesIt() throws Exception {
        family("Dad", "0");
        Home home = launchHome().get();
        awaitShown(home, "Dad");
        // Tapping the name area opens AddMember for the current member, filled in with its data.
        click(home, R.id.ll_login);
        AddMember edit = follow(home, AddMember.class);
        assertEquals("1990-01-01", text(edit.getWindow().getDecorView(), R.id.et_birthday));
        click(edit, R.id.tv_right);
        // Saving without a change only shows the no_data_change toast.
        assertEquals(app.getString(R.string.no_data_change), ShadowToast.getTextOfLatestToast());
        type(edit, R.id.et_name, "Grandpa");
        click(edit, R.id.tv_right);
        await(edit::isFinishing);
        returnResult(edit, home);
        assertEquals("Grandpa", shown(home));
        assertEquals("Grandpa", call("get_member", new JSONObject().put("accountid", accountid)).getJSONObject(0).getString("name"));
    }

    @Test
    public void deletingAMemberAfterConfirmRemovesIt() throws Exception {
        family("Dad", "0", "Mum", "1");
        Home home = launchHome().get();
        awaitShown(home, "Mum");
        click(home, R.id.iv_member);
        // Row 1 is Dad. Mum stays shown, so only the unselected member is removed.
        memberRow(1).findViewById(R.id.btnDelete).performClick();
        confirm();
        // Deletion waits on the server, so the count is awaited rather than asserted at once.
        await(() -> memberList().getAdapter().getCount() == 1);
        assertEquals(1, call("get_member", new JSONObject().put("accountid", accountid)).length());
        assertEquals("Mum", shown(home));
    }

    /**
     * Sends the show_data broadcast Home listens for, with the pressures as strings and a fixed
     * heart rate. It then idles the main looper so the receiver has updated the views before this
     * returns.
     */
    private void showData(int high, int low) {
        Bundle data = new Bundle();
        data.putString("high_press", String.valueOf(high));
        data.putString("low_press", String.valueOf(low));
        data.putString("heart", "70");
        app.sendBroadcast(new Intent("show_data").putExtras(data));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Touches Home's window where the chart draws the reading's dot. */
    private static void touch(Home home, DataJavaBean.Data reading) {
        // Dot coordinates are relative to the chart, so the chart's position in the window is
        // added to them. The touch is dispatched through the decor view so that normal dispatch
        // finds the chart.
        View chart = ((LinearLayout) home.findViewById(R.id.relaer_wai)).getChildAt(0);
        int[] at = new int[2];
        chart.getLocationInWindow(at);
        // Filled only once the chart has drawn, so callers draw the window first.
        RectF dot = reading.getRectF();
        home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                at[0] + dot.centerX(), at[1] + dot.centerY(), 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void touchingADotOnTheChartShowsThatReading() throws Exception {
        family("Dad", "0");
        monitor.measure(0, 117, 75, 68);
        monitor.measure(0, 86, 56, 97);
        monitor.measure(0, 152, 97, 84);
        Home home = launchHome().get();
        await(() -> chart(home) != null && chart(home).size() == 3);
        // Runs one second of scheduled work before the window is drawn.
        advance(1);
        View screen = home.getWindow().getDecorView();
        // Robolectric draws no frames: draw the window as the screen would, so the chart places its dots.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        // Index 2 is the third reading, 152/97, which falls in the littile_high band. Index 0 is
        // 117/75, which is normal.
        touch(home, chart(home).get(2));
        assertEquals("152/97/84", text(screen, R.id.tv_high) + "/" + text(screen, R.id.tv_low) + "/" + text(screen, R.id.tv_xinlu));
        assertEquals(app.getString(R.string.pressure_status_littile_high), text(screen, R.id.tv_status));
        touch(home, chart(home).get(0));
        assertEquals("117/75/68", text(screen, R.id.tv_high) + "/" + text(screen, R.id.tv_low) + "/" + text(screen, R.id.tv_xinlu));
        assertEquals(app.getString(R.string.pressure_status_normal), text(screen, R.id.tv_status));
    }

    @Test
    public void statusFollowsTheBloodPressureBands() throws Exception {
        // No login is needed, because the status comes from broadcasts alone.
        Home home = launchHome().get();
        // Each pair is (high, low), and status[i] is the expected text for readings[i]. Both
        // 141/80 and 110/95 are high, so either value alone can raise the band, while 140/90 stays
        // littile_high.
        int[][] readings = {{85, 55}, {125, 85}, {140, 90}, {141, 80}, {110, 95}, {100, 70}, {165, 105}, {185, 115}};
        int[] status = {R.string.pressure_status_low, R.string.pressure_status_normal, R.string.pressure_status_littile_high,
                R.string.pressure_status_high, R.string.pressure_status_high, R.string.pressure_status_normal,
                R.string.pressure_status_middle_status, R.string.pressure_status_gravity};
        for (int i = 0; i < readings.length; i++) {
            showData(readings[i][0], readings[i][1]);
            assertEquals(app.getString(status[i]), text(home.getWindow().getDecorView(), R.id.tv_status));
        }
    }

    @Test
    public void recordsListNewestFirstAndDeleteAfterConfirm() throws Exception {
        family("Dad", "0");
        monitor.measure(0, 185, 115, 80);
        // The sleeps keep the readings more than a second apart, because datetimes are in whole
        // seconds and each reading needs a distinct time.
        Thread.sleep(1100);
        monitor.measure(0, 118, 76, 66);
        Thread.sleep(1100);
        monitor.measure(0, 85, 55, 90);
        Home home = launchHome().get();
        await(() -> chart(home) != null && chart(home).size() == 3);
        click(home, R.id.iv_recode);
        Recode recode = follow(home, Recode.class);
        ListView list = recode.findViewById(R.id.listview_data);
        await(() -> list.getAdapter().getCount() == 3);
        View newest = list.getAdapter().getView(0, null, list);
        // The server lists readings oldest first, so index 2 is the newest, 85/55. Despite its
        // name, dataid holds that reading's datetime in seconds. The memberid is fixed at "2" for
        // Dad.
        String dataid = call("get_bloodpressure", new JSONObject().put("memberid", "2").put("startdatetime", 0)
                .put("stopdatetime", Long.MAX_VALUE)).getJSONObject(2).getString("datetime");
        // The expected time moves the server datetime eight hours, 28800 seconds: forward when
        // Tools.isAddEight accepts the time zone, back otherwise. For example, 1000 becomes 29800.
        // Appending "000" turns the seconds into milliseconds.
        long shown = Long.parseLong(dataid) + (Tools.isAddEight(Tools.getCurrentTimeZone()) ? 28800 : -28800);
        assertEquals(TimeUntil.getStrTime3(shown + "000") + "/85",
                text(newest, R.id.tv_time) + "/" + text(newest, R.id.tv_high));
        // The icons follow the band: 85/55 shows low, 118/76 normal and 185/115 severe_pressure.
        assertEquals(R.mipmap.low, shadowOf(newest.findViewById(R.id.iv_status).getBackground()).getCreatedFromResId());
        assertEquals(R.mipmap.normal, shadowOf(list.getAdapter().getView(1, null, list)
                .findViewById(R.id.iv_status).getBackground()).getCreatedFromResId());
        assertEquals(R.mipmap.severe_pressure, shadowOf(list.getAdapter().getView(2, null, list)
                .findViewById(R.id.iv_status).getBackground()).getCreatedFromResId());

        newest.findViewById(R.id.btnDelete).performClick();
        confirm();
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, call("get_bloodpressure", new JSONObject().put("memberid", "2").put("startdatetime", 0)
                .put("stopdatetime", Long.MAX_VALUE)).length());
        recode.onBackPressed();
        returnResult(recode, home);
        // Going back from Recode makes Home reload, so the chart drops to two points.
        await(() -> chart(home).size() == 2);
    }

    /** Logged in, Home open, the push service started by the connectivity broadcast and heard by the server. */
    private ActivityController<Home> pushReady() throws Exception {
        family("Dad", "0", "Mum", "1");
        ActivityController<Home> controller = launchHome();
        awaitShown(controller.get(), "Mum");
        // Builds the service from the intent Home started, then runs onCreate and onStartCommand
        // with flags 0 and start id 1.
        service = Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // This connectivity broadcast starts the service's connection.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // First waits for the back end to hear the stored token, then for a token_banding action.
        await(() -> backend.heard(ZZPushUtils.getSharedString("token")));
        await(() -> backend.actions.contains("token_banding"));
        return controller;
    }

    /** The posted notification with this text. */
    private Notification pushed(String text) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array lets the lambda store its result. When several notifications match,
        // the last one in the list wins.
        Notification[] found = new Notification[1];
        await(() -> {
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                // String.valueOf turns a null content text into "null", so a notification without
                // text never matches.
                if (text.equals(String.valueOf(shadowOf(notification).getContentText()))) {
                    found[0] = notification;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void aPushedReadingIsNotifiedAndShown() throws Exception {
        Home home = pushReady().get();
        String dataid = monitor.measure(0, 135, 85, 72);
        // The content text has the form "name: high/low mmHg, pulse heart".
        pushed("Dad: 135/85 mmHg, pulse 72");
        await(() -> shown(home).equals("Dad"));
        assertEquals("135", text(home.getWindow().getDecorView(), R.id.tv_high));
        // The service acknowledges each push by its data id.
        await(() -> backend.acknowledgedPushes().contains(dataid));

        // A message longer than one read of the socket still arrives whole.
        String name = String.join(" ", Collections.nCopies(120, "Mum"));
        // The new name is 120 copies of "Mum" joined by spaces: 120 × 3 + 119 = 479 characters.
        call("set_member", new JSONObject().put("memberid", call("get_member", new JSONObject().put("accountid", accountid))
                .getJSONObject(1).getString("memberid")).put("name", name));
        monitor.measure(1, 128, 82, 60);
        pushed(name + ": 128/82 mmHg, pulse 60");

        // A destroyed service does not connect again.
        service.destroy();
        service = null;
        // Leaves half a second for any reconnect to happen before checking that the socket is
        // gone.
        Thread.sleep(500);
        assertNull(MyApplication.socketTCP);
    }

    @Test
    public void tappingANotificationShowsItsReadingInTheRunningHome() throws Exception {
        ActivityController<Home> controller = pushReady();
        Home home = controller.get();
        monitor.measure(0, 135, 85, 72);
        pushed("Dad: 135/85 mmHg, pulse 72");
        monitor.measure(1, 128, 82, 60);
        Notification second = pushed("Mum: 128/82 mmHg, pulse 60");
        await(() -> shown(home).equals("Mum"));
        // A local 100/70 reading is shown and Dad is then selected, so Home no longer shows Mum's
        // reading when the notification is opened.
        showData(100, 70);
        click(home, R.id.iv_member);
        memberRow(1).findViewById(R.id.rl_content).performClick();
        assertEquals("Dad", shown(home));

        // Sending the content intent only records a Home start. The test hands that intent to the
        // running controller itself.
        second.contentIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Home.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The launch mode the manifest declares brings the running Home to the front with the intent.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(opened.getComponent(), 0).launchMode);
        controller.newIntent(opened);
        await(() -> text(home.getWindow().getDecorView(), R.id.tv_high).equals("128"));
        assertEquals("Mum", shown(home));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Handling the intent clears every posted notification.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        // The delete intent is sent as well, so its handler also runs after the notification is
        // gone.
        second.deleteIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aLocaleChangeRebindsPushAndClosesHome() throws Exception {
        family("Dad", "0");
        Home home = launchHome().get();
        await(() -> backend.actions.contains("token_banding"));
        // Clearing the actions lets the second wait see only the rebinding caused by the locale
        // change.
        backend.actions.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        await(() -> backend.actions.contains("token_banding"));
    }
}
