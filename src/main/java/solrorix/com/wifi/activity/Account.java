/*
 * Shows the logged-in account name and offers three actions: going back, opening the password
 * change screen, and logging out. Views are looked up once in initViews and then wired to this
 * activity, which is the only click listener, so initViews must run before initEvents. Logging out
 * wipes the stored credentials and the global login state before switching to the login screen.
 */
package solrorix.com.wifi.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solrorix.com.wifi.application.MyApplication;
import solrorix.com.wifi.hemadynamometer.R;
import solrorix.com.wifi.util.ScreenSwitch;
import solrorix.com.wifi.util.UtilSharedPreference;

public class Account extends BaseActivity implements View.OnClickListener {
    private RelativeLayout iv_back;
    private TextView tv_change_password;
    private Button bt_exit;
    /**
     * Holds this activity so the listeners and helpers receive it both as the Context and as the
     * OnClickListener.
     */
    private Account context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_account);
        initViews();
        initEvents();
    }

    private void initEvents() {
        iv_back.setOnClickListener(context);
        tv_change_password.setOnClickListener(context);
        bt_exit.setOnClickListener(context);
    }

    private void initViews() {
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        iv_back = (RelativeLayout) findViewById(R.id.iv_back);
        TextView tv_right = (TextView) findViewById(R.id.tv_right);
        // The right-hand title bar text is not used on this screen; INVISIBLE still keeps its
        // space in the layout.
        tv_right.setVisibility(View.INVISIBLE);
        tv_title.setText(R.string.account_guanli);
        TextView tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_change_password = (TextView) findViewById(R.id.tv_change_password);
        // Shows the account name from the application-wide state rather than one read from
        // preferences.
        tv_phone.setText(MyApplication.account);
        bt_exit = (Button) findViewById(R.id.bt_exit);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                ScreenSwitch.finish(context);
                break;
            case R.id.tv_change_password:
                ScreenSwitch.switchActivity(context, ChangePassword.class, null);
                break;
            case R.id.bt_exit:
                logout();
                break;
             default:
                break;
        }
    }

    private void logout() {
        // Credentials are overwritten with empty strings, so no saved login remains for the next
        // start.
        UtilSharedPreference.saveString(context, "accountid", "");
        UtilSharedPreference.saveString(context, "accountpsw", "");
        UtilSharedPreference.saveString(context, "account", "");
        MyApplication.member = null;
        MyApplication.bitmap = null;
        MyApplication.isLogin = false;
        UtilSharedPreference.saveBoolean(context, "login.just.now", true);
        ScreenSwitch.switchActivity(context, Login.class, null);
        // Reports RESULT_OK to the starting activity before this screen finishes, which lets that
        // activity react to the logout.
        setResult(RESULT_OK);
        finish();
    }
}
