/*
 * Runs the device search step. Once location permission is granted, it reads the Wi-Fi name and
 * password passed in, picks an auth mode from the scan results for that network and starts an
 * IoTManagerNative smart connection with them. A 2-second timer then asks the presenter to search
 * with a check string built from the SSID, the password and the connected BSSID, and the
 * searchDevice flag lets only one request out at a time. Found devices are compared with the
 * account's DIDs through getDid, marked bound where they match and handed to SelectDevice. A
 * separate 100-second progress timer drives the percentage text and opens NoDevice at 90% if no
 * device was confirmed.
 */
package solrorix.com.wifi.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.apkfuns.logutils.LogUtils;
import com.google.gson.Gson;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.orhanobut.logger.LL;

import java.util.ArrayList;
import java.util.List;

import mediatek.android.IoTManager.IoTManagerNative;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solrorix.com.wifi.bean.DeviceInfo;
import solrorix.com.wifi.bean.HttpDeviceBean;
import solrorix.com.wifi.hemadynamometer.R;
import solrorix.com.wifi.util.ScreenSwitch;
import solrorix.com.wifi.util.Tools;
import solrorix.com.wifi.view.SearchTitle;

/**
 * 搜索第三步
 */
public class SearchStepThree extends BaseActivity implements SearchStepThreePresenter.SearchStepThreeView {

    /**
     * Runs the network calls and reports back through the SearchStepThreeView callbacks
     * implemented below.
     */
    private SearchStepThreePresenter presenter;
    private String Tag = "dev-" + SearchStepThree.class.getSimpleName();
    /**
     * Auth mode codes passed to StartSmartConnection; searchDevice picks one from the scan result
     * capabilities.
     */
    private byte AuthModeOpen = 0;
    private byte AuthModeShared = 1;
    private byte AuthModeAutoSwitch = 2;
    private byte AuthModeWPA = 3;
    private byte AuthModeWPAPSK = 4;
    private byte AuthModeWPANone = 5;
    private byte AuthModeWPA2 = 6;
    private byte AuthModeWPA2PSK = 7;
    private byte AuthModeWPA1WPA2 = 8;
    private byte AuthModeWPA1PSKWPA2PSK = 9;
    private WifiManager mWifiManager;
    private ProgressBar mPbProgress;
    private ImageView mIvPhoto;
    private SearchTitle mStTitle;
    private TextView mTvProgress;
    private TextView mTvGetStatus;
    /**
     * Stays 0 (the open mode value) when no scan result matches the SSID, since only a match
     * assigns it.
     */
    private byte mAuthMode;
    private String mAuthString;
    private String mConnectedSsid;
    private String password;
    private IoTManagerNative IoTManager;
    /**
     * Counts 100 s in 1 s ticks to drive the bar and status text; it is cancelled once devices or
     * DIDs arrive, on back and on destroy.
     */
    private CountDownTimer progressTimer;
    /**
     * Polls the search every 2 s; created lazily in searchDevice and cancelled when a response
     * with code 0 arrives.
     */
    private CountDownTimer countDownTimer;
    /**
     * Set only after the DID check succeeds; while it is false, reaching 90% sends the user to
     * NoDevice.
     */
    private boolean isHasDevice = false;
    /**
     * Devices from the search response, later flagged as bound where they match and passed to
     * SelectDevice as a Serializable extra.
     */
    private ArrayList<DeviceInfo> deviceList = new ArrayList<>();
    /**
     * Gate for the poll timer: cleared when a request goes out and set again only by a failed
     * response, so at most one search request is pending.
     */
    private boolean searchDevice = true;
    private AnimationDrawable frameAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_step_three);

        presenter = new SearchStepThreePresenter(this);
        initView();
        initEvent();
        // The search runs only after location permission is granted; on denial only a log line is
        // written, so just the progress timer keeps running and leads to NoDevice at 90%.
        String[] strings = {Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};
        Acp.getInstance(this).request(new AcpOptions.Builder()
                        .setPermissions(strings)
                        .setDeniedMessage(getString(R.string.access_request_deny_msg))
                        .setDeniedCloseBtn(getString(R.string.access_request_close))
                        .setDeniedSettingBtn(getString(R.string.access_request_setting))
                        .setRationalMessage(getString(R.string.access_request_tip))
                        .setRationalBtn(getString(R.string.access_request_tip_btn_msg))
                        .build(),
                new AcpListener() {
                    @Override
                    public void onGranted() {
                        LogUtils.i("获取权限成功");
                        searchDevice(); //开始搜索设备
                    }

                    @Override
                    public void onDenied(List<String> permissions) {
                        LogUtils.e("授权失败");
                    }
                });
    }

    /**
     * 初始化事件
     */
    private void initEvent() {
        mStTitle.setOnLeftClick(new SearchTitle.OnLeftClickListener() {
            @Override
            public void OnLeftClck() {
                ScreenSwitch.finish(SearchStepThree.this);
                // Cancelled here as well so the progress timer stops ticking as the screen closes,
                // before onDestroy runs.
                if (progressTimer != null) {
                    progressTimer.cancel();
                }
            }
        });
    }

    /**
     * 初始化布局
     */
    private void initView() {
        mStTitle = (SearchTitle) findViewById(R.id.mStTitle);
        mIvPhoto = (ImageView) findViewById(R.id.mIvPhoto);
        mPbProgress = (ProgressBar) findViewById(R.id.mPbProgress);
        mTvGetStatus = (TextView) findViewById(R.id.mTvGetStatus);
        mTvProgress = (TextView) findViewById(R.id.mTvProgress);
        // The same frame animation as the previous step, started as soon as it is attached.
        frameAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.bullet_anim_two);
        mIvPhoto.setBackgroundDrawable(frameAnim);
        if (frameAnim != null && !frameAnim.isRunning()) {
            frameAnim.start();
        }
        // 100 000 ms in 1 000 ms steps gives about 100 ticks, one per percent.
        progressTimer = new CountDownTimer(100000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Remaining seconds become percent done: 85 000 ms left gives 100 - 85 = 15%,
                // which shows status text 2, and from 21% on it shows text 3. The cast applies
                // before the division, so the remaining milliseconds are cut to whole seconds.
                int progress = 100 - (int) millisUntilFinished / 1000;
                mPbProgress.setProgress(100 - (int) millisUntilFinished / 1000);
                mTvProgress.setText(progress + "%");
                if (progress >= 5 && progress <= 20) {
                    mTvGetStatus.setText(R.string.search_device_status_2);
                }
                if (progress > 20) {
                    mTvGetStatus.setText(R.string.search_device_status_3);
                }
                // Only the exact value 90 triggers this; with no device confirmed, both timers
                // stop, NoDevice opens and this screen closes.
                if (progress == 90 && !isHasDevice) {
                    progressTimer.cancel();
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    ScreenSwitch.switchActivity(SearchStepThree.this, NoDevice.class, null);
                    SearchStepThree.this.finish();
                }
            }

            @Override
            public void onFinish() {
            }
        };
        progressTimer.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager exists only if searchDevice ran, which requires that permission was granted.
        if (IoTManager != null) {
            IoTManager.StopSmartConnection();
        }
        // initView creates progressTimer during onCreate, so it is non-null here; the poll timer
        // may not exist if permission was denied.
        progressTimer.cancel();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * 获取设备Did列表
     */
    private void getDid() {
        presenter.getDid();
    }

    /**
     * 获取网关 Mac 地址
     */
    private String getBSSID() {
        // Returns the BSSID of the access point the phone is connected to, which getMyCheck folds
        // into the check string.
        WifiManager wifiManager = (WifiManager) getBaseContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getBSSID();
    }

    /**
     * 搜索设备
     */
    private void searchDevice() {
        // Both extras come from SearchStepTwo's bundle; getExtras must return non-null, so this
        // screen has to be started with one.
        mConnectedSsid = getIntent().getExtras().getString("wifiname");
        password = getIntent().getExtras().getString("password");
        mWifiManager = (WifiManager) getBaseContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        IoTManager = new IoTManagerNative();
        // Walks the latest scan results for entries whose SSID equals the target network and
        // derives the auth mode from their capabilities string.
        List<ScanResult> ScanResultlist = mWifiManager.getScanResults();
        int len = ScanResultlist.size();
        for (int i = 0; i < len; ++i) {
            ScanResult accessPoint = ScanResultlist.get(i);
            if (accessPoint.SSID.equals(mConnectedSsid)) {

                boolean WpaPsk = accessPoint.capabilities.contains("WPA-PSK");
                boolean Wpa2Psk = accessPoint.capabilities.contains("WPA2-PSK");
                boolean Wpa = accessPoint.capabilities.contains("WPA-EAP");
                boolean Wpa2 = accessPoint.capabilities.contains("WPA2-EAP");
                // WEP is checked first and mapped to the open mode; combined PSK comes before
                // single PSK, and PSK before EAP, so a network listing both WPA-PSK and WPA2-PSK
                // gets mode 9, not 7.
                if (accessPoint.capabilities.contains("WEP")) {
                    mAuthString = "OPEN-WEP";
                    mAuthMode = AuthModeOpen;
                    break;
                } else if (WpaPsk && Wpa2Psk) {
                    mAuthString = "WPA-PSK WPA2-PSK";
                    mAuthMode = AuthModeWPA1PSKWPA2PSK;
                    break;
                } else if (Wpa2Psk) {
                    mAuthString = "WPA2-PSK";
                    mAuthMode = AuthModeWPA2PSK;
                    break;
                } else if (WpaPsk) {
                    mAuthString = "WPA-PSK";
                    mAuthMode = AuthModeWPAPSK;
                    break;
                } else if (Wpa && Wpa2) {
                    mAuthString = "WPA-EAP WPA2-EAP";
                    mAuthMode = AuthModeWPA1WPA2;
                    break;
                } else if (Wpa2) {
                    mAuthString = "WPA2-EAP";
                    mAuthMode = AuthModeWPA2;
                    break;
                } else if (Wpa) {
                    mAuthString = "WPA-EAP";
                    mAuthMode = AuthModeWPA;
                    break;
                } else {
                    mAuthString = "OPEN";
                    mAuthMode = AuthModeOpen;
                }
            }
        }

        // Init comes before Start; the chosen auth mode and the passed credentials go to the smart
        // connection.
        IoTManager.InitSmartConnection();
        IoTManager.StartSmartConnection(mConnectedSsid, password, "FF:FF:FF:FF:FF:FF", mAuthMode);
        // A repeat call reuses the existing timer, cancelling and restarting it instead of
        // creating a second one.
        if (countDownTimer == null) {
            // 1 000 000 000 ms is roughly 11.6 days of 2 s ticks, so in practice it polls until
            // cancelled.
            countDownTimer = new CountDownTimer(1000000000, 2000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // One request per set flag: showSearchResult sets the flag again on failure,
                    // which lets the next tick send the next attempt.
                    if (searchDevice) {
                        searchDevice = false;
                        presenter.searchDevice(getMyCheck());
                    }
                }

                @Override
                public void onFinish() {
                }
            };
        } else {
            countDownTimer.cancel();
        }
        countDownTimer.start();
    }

    private String getMyCheck() {
        // A fixed prefix plus SSID, password and BSSID, upper-cased with colons removed. For
        // example, SSID 'home', password 'pw12' and BSSID 'aa:bb:cc:dd:ee:ff' give
        // '03E92711HOMEPW12AABBCCDDEEFF'; colons inside the SSID or password are removed too.
        String mycheck = "03E92711" +
                mConnectedSsid +
                password +
                getBSSID();
        mycheck = mycheck.toUpperCase();
        mycheck = mycheck.replace(":", "");
        return mycheck;
    }

    /**
     * 搜索设备结果
     */
    @Override
    public void showSearchResult(String respond) {

        // 'Exception' or error codes -3 and -1 count as a failed search and re-arm the poll; codes
        // other than these and 0 leave the flag cleared, so no further request is sent.
        if (respond.equals("Exception") || Tools.getErrorCode(respond).equals("-3") || Tools.getErrorCode(respond).equals("-1")) {
            LL.e("搜索失败");
            searchDevice = true;
        } else if (Tools.getErrorCode(respond).equals("0")) {
            // Code 0 ends polling even if the list turns out empty; in that case only the progress
            // timer remains and leads to NoDevice at 90%.
            countDownTimer.cancel();
            Gson gson = new Gson();
            HttpDeviceBean httpDeviceBean = gson.fromJson(respond, HttpDeviceBean.class);
            List<HttpDeviceBean.Did> mlist = httpDeviceBean.getParams();
            if (mlist.size() > 0) {
                for (HttpDeviceBean.Did did : mlist) {
                    // Each DID starts unbound with an empty password; getDidSuccessful sets the
                    // bound flag later.
                    DeviceInfo deviceInfo = new DeviceInfo(did.getDid(), "", false);
                    progressTimer.cancel();
                    deviceList.add(deviceInfo);
                }
                // The account's DIDs are fetched once, after every found device has been added.
                getDid();
            }
        }
    }

    /**
     * 获取Did 成功
     */
    @Override
    public void getDidSuccessful(String respond) {

        // A DID in the account list that equals a found device marks that device bound, which
        // disables its bind button in SelectDevice; found devices with no match stay unbound.
        if (Tools.getErrorCode(respond).equals("0")) {
            try {
                JSONArray jsonArray = new JSONObject(respond).getJSONArray("params");
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String did = jsonArray.getJSONObject(i).getString("did");
                        for (int j = 0; j < deviceList.size(); j++) {
                            if (deviceList.get(j).getDid().equals(did)) {
                                deviceList.get(j).setBand(true);
                            }
                        }
                    }
                }
                // The list is sent even if the params array is empty, in which case every device
                // stays unbound.
                Bundle bundle = new Bundle();
                bundle.putSerializable("device_list", deviceList);
                // Set before leaving so the progress logic can no longer route to NoDevice.
                isHasDevice = true;
                progressTimer.cancel();
                Intent intent = new Intent(getBaseContext(), SelectDevice.class);
                intent.putExtras(bundle);
                // Started for a result so that a completed bind in SelectDevice can report code 50
                // back to onActivityResult.
                startActivityForResult(intent, 0);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // A non-zero code only shows a message; the screen stays open and no device list is
            // shown.
            show(getBaseContext(), R.string.else_err);
        }
    }

    /**
     * 获取Did 失败
     */
    @Override
    public void getDidError() {
        show(getBaseContext(), R.string.no_network);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the code SelectDevice sets after a completed bind; it is passed on to this
        // screen's caller and the screen closes.
        if (resultCode == 50) {
            setResult(50);
            ScreenSwitch.finish(this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
