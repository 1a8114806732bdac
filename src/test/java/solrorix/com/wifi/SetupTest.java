/*
 * Walks the device setup flow from Home through Setting, SetWifi and the search steps to
 * SelectDevice, using a shadowed Wi-Fi manager, a simulated monitor and the test back end.
 * loggedInHome logs in and fakes a connected WPA2 network named HomeNet, whose BSSID the monitor
 * reports when it comes online. Tests either follow the chain of started activities or build a
 * single step directly with the extras it expects. Search and binding run off the main thread, so
 * tests advance the clock, poll and await. After each test, stopMonitor stops the monitor and any
 * SearchDevice controller the test left open.
 */
package solrorix.com.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import mediatek.android.IoTManager.IoTManagerNative;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import solrorix.com.wifi.activity.Home;
import solrorix.com.wifi.activity.NoDevice;
import solrorix.com.wifi.activity.NoFlash;
import solrorix.com.wifi.activity.SearchDevice;
import solrorix.com.wifi.activity.SearchStepOne;
import solrorix.com.wifi.activity.SearchStepThree;
import solrorix.com.wifi.activity.SearchStepTwo;
import solrorix.com.wifi.activity.SelectDevice;
import solrorix.com.wifi.activity.SetWifi;
import solrorix.com.wifi.activity.Setting;
import solrorix.com.wifi.activity.Account;
import solrorix.com.wifi.application.MyApplication;
import solrorix.com.wifi.bean.DeviceInfo;
import solrorix.com.wifi.hemadynamometer.R;
import standin.Monitor;

public class SetupTest extends AppRun {
    /**
     * Shared by the faked connection, the scan result and the monitor coming online, so all three
     * name one access point.
     */
    private static final String BSSID = "aa:bb:cc:dd:ee:ff";
    private Monitor monitor;
    /**
     * Held so teardown can pause, stop and destroy the activity that the UDP search tests leave
     * running.
     */
    private ActivityController<SearchDevice> search;

    @After
    public void stopMonitor() {
        if (monitor != null) {
            monitor.stop();
        }
        if (search != null) {
            search.pause().stop().destroy();
        }
    }

    private Home loggedInHome() throws Exception {
        // Sets the application's static account id directly, and the later screens read that id.
        MyApplication.accountid = loggedIn("13800138000", "secret");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setBSSID(BSSID);
        ScanResult network = new ScanResult();
        network.SSID = "HomeNet";
        network.BSSID = BSSID;
        // The capabilities string marks the network as WPA2-PSK secured.
        network.capabilities = "[WPA2-PSK-CCMP][ESS]";
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(java.util.Collections.singletonList(network));
        return launchHome().get();
    }

    private SetWifi openSetWifi() throws Exception {
        Home home = loggedInHome();
        click(home, R.id.iv_setting);
        Setting setting = follow(home, Setting.class);
        click(setting, R.id.tv_add_device);
        return follow(setting, SetWifi.class);
    }

    @Test
    public void settingNeedsLoginAndOpensAccountAndSetWifi() throws Exception {
        // Without a login, Setting is refused with a toast and no activity starts.
        Home loggedOut = launchHome().get();
        click(loggedOut, R.id.iv_setting);
        assertEquals(app.getString(R.string.please_login), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(loggedOut).getNextStartedActivity());

        Home home = loggedInHome();
        click(home, R.id.iv_setting);
        Setting setting = follow(home, Setting.class);
        click(setting, R.id.tv_account);
        follow(setting, Account.class);
        click(setting, R.id.tv_add_device);
        follow(setting, SetWifi.class);
        click(setting, R.id.iv_back);
        assertTrue(setting.isFinishing());
    }

    @Test
    public void setWifiLeadsThroughTheStepsWithTheNetwork() throws Exception {
        SetWifi setWifi = openSetWifi();
        EditText name = setWifi.findViewById(R.id.et_wifi_name);
        assertEquals("HomeNet", name.getText().toString());
        // Clearing the prefilled name shows that an empty SSID is rejected before any step starts.
        name.setText("");
        click(setWifi, R.id.bt_next);
        assertEquals(app.getString(R.string.wifi_name_empty), ShadowToast.getTextOfLatestToast());
        name.setText("HomeNet");
        type(setWifi, R.id.et_wifi_password, "wifipass");
        click(setWifi, R.id.bt_next);
        SearchStepOne one = follow(setWifi, SearchStepOne.class);
        click(one, R.id.mBtNext);
        SearchStepTwo two = follow(one, SearchStepTwo.class);
        click(two, R.id.mTvNoflash);
        follow(two, NoFlash.class);
        click(two, R.id.mBtSearchDevice);
        // Peeking leaves the pending start in place for follow on the next lines.
        Bundle extras = shadowOf(two).peekNextStartedActivity().getExtras();
        assertEquals("HomeNet/wifipass", extras.getString("wifiname") + "/" + extras.getString("password"));
        follow(two, SearchStepThree.class);
    }

    private SearchStepThree searchStepThree() throws Exception {
        loggedInHome();
        Intent intent = new Intent(app, SearchStepThree.class).putExtra("wifiname", "HomeNet").putExtra("password", "wifipass");
        // setup runs the activity from create through resume.
        SearchStepThree three = Robolectric.buildActivity(SearchStepThree.class, intent).setup().get();
        // Answers the screen's permission request with a grant.
        answerPermissions(three, true);
        return three;
    }

    /** Polls the back end every two seconds, as the screen's timer does, until the screen starts another. */
    private void pollUntilStarted(android.app.Activity activity) throws Exception {
        // At most 30 rounds, which is about 60 seconds of clock, ending early once any start is
        // pending. The trivial await and the sleep give background threads real time to answer
        // before the looper runs what they posted.
        for (int i = 0; i < 30 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            advance(2);
            await(() -> true);
            Thread.sleep(200);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    private static List<DeviceInfo> devices(Intent intent) {
        // The cast is unchecked. Callers pass intents whose device_list holds DeviceInfo entries.
        return (List<DeviceInfo>) intent.getExtras().getSerializable("device_list");
    }

    @Test
    public void searchFindsTheMonitorThatCameOnlineAndMarksItsBinding() throws Exception {
        SearchStepThree three = searchStepThree();
        // Starting the screen passed the SSID and password to the native IoT configuration call.
        assertEquals("HomeNet/wifipass", IoTManagerNative.lastSsid + "/" + IoTManagerNative.lastPassword);
        monitor = boundMonitor(MyApplication.accountid, "BP0001");
        monitor.comeOnline("HomeNet", "wifipass", BSSID);
        pollUntilStarted(three);
        Intent selected = shadowOf(three).peekNextStartedActivity();
        assertEquals("BP0001", devices(selected).get(0).getDid());
        SelectDevice select = follow(three, SelectDevice.class);
        ListView list = select.findViewById(R.id.lv_device);
        Button bind = list.getAdapter().getView(0, null, list).findViewById(R.id.bt_bind);
        // The monitor is already bound to this account, so its button shows has_bind and is
        // disabled.
        assertEquals(app.getString(R.string.has_bind) + "/false", bind.getText() + "/" + bind.isEnabled());
    }

    @Test
    public void searchWithoutMonitorOpensNoDeviceAt90Percent() throws Exception {
        SearchStepThree three = searchStepThree();
        // Nothing starts after 89 seconds. The switch to NoDevice happens exactly at 90 seconds,
        // and the search screen finishes at the same time.
        advance(89);
        assertNull(shadowOf(three).peekNextStartedActivity());
        advance(1);
        NoDevice none = follow(three, NoDevice.class);
        assertTrue(three.isFinishing());
        click(none, R.id.mBtSearchAgain);
        assertTrue(none.isFinishing());
    }

    private SelectDevice select(String did, String password) {
        Bundle bundle = new Bundle();
        // One unbound device with the given did and password, in an ArrayList because the extra
        // must be Serializable.
        bundle.putSerializable("device_list", new java.util.ArrayList<>(java.util.Collections.singletonList(new DeviceInfo(did, password, false))));
        return Robolectric.buildActivity(SelectDevice.class, new Intent(app, SelectDevice.class).putExtras(bundle)).setup().get();
    }

    private void bindFirst(SelectDevice select) {
        ListView list = select.findViewById(R.id.lv_device);
        View row = list.getAdapter().getView(0, null, list);
        // Resets toasts so that awaitToast sees only what this click produces.
        ShadowToast.reset();
        row.findViewById(R.id.bt_bind).performClick();
    }

    @Test
    public void bindingClosesTheSetupChainAndBindsPush() throws Exception {
        SetWifi setWifi = openSetWifi();
        // A fresh monitor that no account has bound yet.
        monitor = new Monitor(backend, "BP0002", "87654321");
        monitor.comeOnline("HomeNet", "wifipass", BSSID);
        type(setWifi, R.id.et_wifi_password, "wifipass");
        click(setWifi, R.id.bt_next);
        SearchStepOne one = follow(setWifi, SearchStepOne.class);
        click(one, R.id.mBtNext);
        SearchStepTwo two = follow(one, SearchStepTwo.class);
        // Location permissions are granted before the search starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        click(two, R.id.mBtSearchDevice);
        SearchStepThree three = follow(two, SearchStepThree.class);
        pollUntilStarted(three);
        SelectDevice select = follow(three, SelectDevice.class);
        // Clears the actions so that the assertion below sees only the calls made by binding.
        backend.actions.clear();
        bindFirst(select);
        awaitToast(R.string.bind_success);
        // Binding makes exactly these three back-end calls, in this order.
        assertEquals("[delete_did, set_did, token_banding]", backend.actions.toString());
        // Results are passed back down the chain, and each screen that receives one finishes.
        returnResult(select, three);
        returnResult(three, two);
        returnResult(two, one);
        returnResult(one, setWifi);
        assertTrue(three.isFinishing() && two.isFinishing() && one.isFinishing() && setWifi.isFinishing());
        assertEquals("BP0002", call("get_did", new JSONObject().put("accountid", MyApplication.accountid)).getJSONObject(0).getString("did"));
    }

    @Test
    public void aDeviceOfAnotherAccountIsNotBound() throws Exception {
        // The device belongs to a second account, so binding it from this one is refused.
        String other = account("someone@example.com", "secret");
        monitor = boundMonitor(other, "BP0003");
        loggedInHome();
        SelectDevice select = select("BP0003", "");
        bindFirst(select);
        awaitToast(R.string.other_band);
        // After the refusal, SelectDevice stays open and nothing is bound to this account.
        assertFalse(select.isFinishing());
        assertEquals(0, call("get_did", new JSONObject().put("accountid", MyApplication.accountid)).length());
    }

    private SearchDevice searchDevice() {
        Intent intent = new Intent(app, SearchDevice.class).putExtra("wifiname", "HomeNet").putExtra("password", "wifipass");
        search = Robolectric.buildActivity(SearchDevice.class, intent).setup();
        return search.get();
    }

    @Test
    public void udpSearchReadsTheMonitorsDidAndPassword() throws Exception {
        loggedInHome();
        monitor = new Monitor(backend, "BP0004", "13572468");
        // The monitor answers discovery on the app's UDP port, reporting its did and password.
        monitor.answerDiscovery(Integer.parseInt(MyApplication.UDPPort));
        SearchDevice device = searchDevice();
        await(() -> shadowOf(device).peekNextStartedActivity() != null);
        DeviceInfo found = devices(follow(device, SelectDevice.class).getIntent()).get(0);
        assertEquals("BP0004/13572468", found.getDid() + "/" + found.getPassword());
    }

    @Test
    public void udpSearchFailsAfter90sAndCancelOpensSetting() throws Exception {
        loggedInHome();
        SearchDevice device = searchDevice();
        // After 90 seconds without an answer, the search shows search_fail and finishes.
        advance(90);
        assertEquals(app.getString(R.string.search_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(device.isFinishing());
        // Cancel opens Setting even though the screen is finishing.
        click(device, R.id.bt_cancel);
        follow(device, Setting.class);
    }
}
