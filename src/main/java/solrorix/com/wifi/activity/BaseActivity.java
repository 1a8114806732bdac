/*
 * Common base for the app's screens. It keeps the screen on, hides the title bar and the soft
 * keyboard, routes Back through ScreenSwitch.finish, and shows toasts through one reused Toast.
 */
package solrorix.com.wifi.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import solrorix.com.wifi.util.ScreenSwitch;

public class BaseActivity extends Activity {
    /**
     * Shared by both show overloads, so a new message replaces the current toast text instead of
     * queueing another toast.
     */
    private Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //设置隐藏ActionBar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    public void show(Context ct, int toastString) {
        if (mToast == null)
            mToast = Toast.makeText(ct, toastString, Toast.LENGTH_SHORT);
        else
            mToast.setText(toastString);
        mToast.show();
    }

    @Override
    public void onBackPressed() {
        ScreenSwitch.finish(this);//回退动画
    }


    public void show(Context ct, String toastString) {
        if (mToast == null)
            mToast = Toast.makeText(ct, toastString, Toast.LENGTH_SHORT);
        else
            mToast.setText(toastString);
        mToast.show();
    }
}
