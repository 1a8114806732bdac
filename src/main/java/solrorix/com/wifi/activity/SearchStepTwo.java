/*
 * Shows the second search step with a running frame animation and holds the Wi-Fi name and
 * password it was started with. The search button forwards both values in a bundle to
 * SearchStepThree, the text link opens NoFlash and the title's left button closes the screen. A
 * result code of 50 from a launched screen is passed on to this screen's caller and closes it,
 * unwinding the flow after a bind.
 */
package solrorix.com.wifi.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import solrorix.com.wifi.hemadynamometer.R;
import solrorix.com.wifi.util.ScreenSwitch;
import solrorix.com.wifi.view.SearchTitle;

/**
 * 搜索第二步
 */
public class SearchStepTwo extends BaseActivity implements View.OnClickListener {

    /**
     * Copied from the intent extras in initView and passed on unchanged to SearchStepThree.
     */
    private String wifiname;
    private String password;
    private Button mBtSearchDevice;
    private TextView mTvNoFlash;
    private SearchTitle mStTitle;
    /**
     * The activity itself, used both as the context and as the shared click listener.
     */
    private SearchStepTwo context;
    private AnimationDrawable frameAnim;
    private ImageView mIvPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_search_step_two);
        initView();
        initEvent();
    }

    /**
     * 初始化事件
     */
    private void initEvent() {
        mStTitle.setOnLeftClick(new SearchTitle.OnLeftClickListener() {
            @Override
            public void OnLeftClck() {
                ScreenSwitch.finish(context);
            }
        });
        mTvNoFlash.setOnClickListener(context);
        mBtSearchDevice.setOnClickListener(context);
    }

    /**
     * 初始化视图
     */
    private void initView() {
        // getExtras must return non-null, so this screen has to be started with a bundle.
        wifiname = getIntent().getExtras().getString("wifiname");
        password = getIntent().getExtras().getString("password");
        mBtSearchDevice = (Button) findViewById(R.id.mBtSearchDevice);
        mTvNoFlash = (TextView) findViewById(R.id.mTvNoflash);
        mStTitle = (SearchTitle) findViewById(R.id.mStTitle);
        mIvPhoto = (ImageView) findViewById(R.id.mIvPhoto);
        frameAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.bullet_anim_two);
        mIvPhoto.setBackgroundDrawable(frameAnim);
        if (frameAnim != null && !frameAnim.isRunning()) {
            frameAnim.start();
        }
    }

    @Override
    public void onClick(View v) {
        // Both clickable views share this listener and are told apart by id.
        switch (v.getId()) {
            case R.id.mTvNoflash:
                ScreenSwitch.switchActivity(context, NoFlash.class, null);
                break;
            case R.id.mBtSearchDevice:
                Bundle bundle = new Bundle();
                bundle.putString("wifiname", wifiname);
                bundle.putString("password", password);
                ScreenSwitch.switchActivity(context, SearchStepThree.class, bundle);
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the code SearchStepThree and SelectDevice set after a completed bind; it is
        // relayed before finishing.
        if (resultCode == 50) {
            setResult(50);
            ScreenSwitch.finish(this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
