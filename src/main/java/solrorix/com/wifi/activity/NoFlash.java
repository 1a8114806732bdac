/*
 * Simple screen that sets its title to the no_flash_1 text and closes itself through ScreenSwitch
 * when the back area is tapped.
 */
package solrorix.com.wifi.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solrorix.com.wifi.hemadynamometer.R;
import solrorix.com.wifi.util.ScreenSwitch;

public class NoFlash extends BaseActivity {
    private NoFlash context ;
    private TextView mTvTitle;
    private RelativeLayout mRlBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_no_flash);
        initView();
        initEvent();

    }

    private void initEvent() {
        mRlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenSwitch.finish(context);
            }
        });
    }

    /**
     * The title is set here rather than in the layout, so the layout's tv_title serves as a shared
     * title view.
     */
    private void initView() {
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText(R.string.no_flash_1);
        mRlBack = (RelativeLayout) findViewById(R.id.iv_back);
    }
}
