/*
 * Settings menu with two entries, account management and adding a device, each opened for result
 * through ScreenSwitch. A RESULT_OK coming back closes this screen as well.
 */
package solrorix.com.wifi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import solrorix.com.wifi.hemadynamometer.R;
import solrorix.com.wifi.util.ScreenSwitch;

/**
 * 设置：账户管理、添加设备
 */
public class Setting extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initViews();
    }

    private void initViews() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.settings);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_account).setOnClickListener(this);
        findViewById(R.id.tv_add_device).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                ScreenSwitch.finish(this);
                break;
            case R.id.tv_account:
                // No extras are needed, so a null Bundle is passed.
                ScreenSwitch.switchActivity(this, Account.class, null);
                break;
            case R.id.tv_add_device:
                ScreenSwitch.switchActivity(this, SetWifi.class, null);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {//已退出登录
            // Plain finish() skips the slide-out animation that ScreenSwitch.finish would add; any
            // other result code, including those from SetWifi, leaves the menu open.
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
