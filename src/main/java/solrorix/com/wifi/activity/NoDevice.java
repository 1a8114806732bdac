/*
 * Screen shown when no device is found. Both the title bar's left action and the search-again
 * button simply finish the activity through ScreenSwitch, returning the user to the screen that
 * opened it.
 */
package solrorix.com.wifi.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import solrorix.com.wifi.hemadynamometer.R;
import solrorix.com.wifi.util.ScreenSwitch;
import solrorix.com.wifi.view.SearchTitle;

/**
 * 没有设备页面
 */
public class NoDevice extends BaseActivity {
    /**
     * Activity reference used inside the anonymous listeners, assigned first in onCreate().
     */
    private NoDevice context ;
    private Button mBtSearchAgain;//重新搜素
    private SearchTitle mStTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_no_device);
        initView();
        initEvent();

    }

    private void initEvent() {
        mStTitle.setOnLeftClick(new SearchTitle.OnLeftClickListener() {
            @Override
            public void OnLeftClck() {
                ScreenSwitch.finish(context);
            }
        });

        mBtSearchAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenSwitch.finish(context);
            }
        });
    }

    private void initView() {
        mBtSearchAgain = (Button) findViewById(R.id.mBtSearchAgain);
        mStTitle = (SearchTitle) findViewById(R.id.mStTitle);
    }
}
