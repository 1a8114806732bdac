/*
 * Collects the Wi-Fi name and password the device should join, prefilled with the phone's current
 * network name, and passes them to SearchStepOne. When that flow returns result code 50, this
 * screen closes too.
 */
package solrorix.com.wifi.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import solrorix.com.wifi.hemadynamometer.R;
import solrorix.com.wifi.util.ScreenSwitch;

/**
 * 输入设备要连接的 Wi-Fi
 */
public class SetWifi extends BaseActivity implements View.OnClickListener {
    private EditText etWifiName, etWifiPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setwifi);
        initViews();
    }

    private void initViews() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.add_device);
        etWifiName = (EditText) findViewById(R.id.et_wifi_name);
        etWifiPassword = (EditText) findViewById(R.id.et_wifi_password);
        // The application context is used so the WifiManager does not hold on to this activity.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifiManager.getConnectionInfo().getSSID();
        // A quoted value such as "\"Home\"" becomes Home; an unquoted one such as <unknown ssid>
        // leaves the field empty for manual entry. replace strips every quote, including any
        // inside the name.
        if (ssid != null && ssid.startsWith("\"")) {//当前连接的网络名带引号
            etWifiName.setText(ssid.replace("\"", ""));
        }
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.bt_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                ScreenSwitch.finish(this);
                break;
            case R.id.bt_next:
                // Only the name is trimmed and checked; the password is passed as typed, with
                // spaces and even when empty.
                String wifiname = etWifiName.getText().toString().trim();
                if (TextUtils.isEmpty(wifiname)) {
                    show(this, R.string.wifi_name_empty);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("wifiname", wifiname);
                    bundle.putString("password", etWifiPassword.getText().toString());
                    // Started for result, so SearchStepOne's result code comes back to
                    // onActivityResult here.
                    ScreenSwitch.switchActivity(this, SearchStepOne.class, bundle);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 50) {//绑定成功
            ScreenSwitch.finish(this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
