/*
 * Shows the first pairing step with a looping frame animation. When Next is pressed it forwards
 * the "wifiname" and "password" extras it was started with to SearchStepTwo; the title's left
 * button closes it.
 */
package solrorix.com.wifi.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import solrorix.com.wifi.hemadynamometer.R;
import solrorix.com.wifi.util.ScreenSwitch;
import solrorix.com.wifi.view.SearchTitle;

public class SearchStepOne extends BaseActivity {
	private SearchStepOne context;
	private SearchTitle mStTitle;
	private Button mBtNext;
	private ImageView mIvPhoto;
	private AnimationDrawable frameAnim;
	private String wifiname;
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_search_step_one);
		initView();
		initEvent();
	}
	private void initEvent() {
		mBtNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				bundle.putString("wifiname",wifiname);
				bundle.putString("password",password);
				ScreenSwitch.switchActivity(context, SearchStepTwo.class,bundle);
			}
		});
		mStTitle.setOnLeftClick(new SearchTitle.OnLeftClickListener() {
			@Override
			public void OnLeftClck() {
				finish();
			}
		});
	}

	private void initView() {
		// Both extras must be present; a missing bundle throws before the views are set up.
		wifiname = getIntent().getExtras().getString("wifiname");
		password = getIntent().getExtras().getString("password");
		mStTitle = (SearchTitle) findViewById(R.id.mStTitle);
		mBtNext = (Button) findViewById(R.id.mBtNext);
		mIvPhoto = (ImageView) findViewById(R.id.mIvPhoto);
		frameAnim = (AnimationDrawable) getResources().getDrawable(
				R.drawable.bullet_anim);
		mIvPhoto.setBackgroundDrawable(frameAnim);
		if (frameAnim != null && !frameAnim.isRunning()) {
			frameAnim.start();
		}
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result code 50 from a later screen is passed back to whichever activity started this
        // one, and this screen closes; other codes leave it open.
        if(resultCode == 50){
            setResult(50);
            ScreenSwitch.finish(this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
