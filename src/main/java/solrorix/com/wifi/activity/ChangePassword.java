/*
 * Lets the logged-in user change their password. The typed old password is hashed and checked
 * against the hash stored under "accountpsw" before any request goes out. The change_password
 * request then runs on a worker thread, which stores the reply in RECODE and posts message 17 to a
 * main-thread Handler. The handler closes the progress dialog and turns the reply into a toast. On
 * success it also saves the new hash to preferences and to the global state, then closes the
 * screen.
 */
package solrorix.com.wifi.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orhanobut.logger.LL;

import org.json.JSONException;
import org.json.JSONObject;

import solrorix.com.wifi.application.MyApplication;
import solrorix.com.wifi.hemadynamometer.R;
import solrorix.com.wifi.util.MyDialog;
import solrorix.com.wifi.util.ScreenSwitch;
import solrorix.com.wifi.util.ServerHttp;
import solrorix.com.wifi.util.Tools;
import solrorix.com.wifi.util.UtilSharedPreference;

public class ChangePassword extends BaseActivity implements View.OnClickListener {
    private String Tag = "ChangePassword";
    private RelativeLayout iv_back;
    private EditText et_password_old, et_password, et_password_confirm;
    private TextView tv_title, tv_right, tv_phone;
    private ChangePassword context;
    /**
     * Opened before the request and closed by the handler whatever the outcome.
     */
    private Dialog prodialog;
    /**
     * The raw reply, written by the worker thread and read by the handler. Sending message 17
     * after the write is what orders the write before the read.
     */
    private String RECODE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_changepassword);
        initViews();
        initEvents();
    }

    private void initEvents() {
        iv_back.setOnClickListener(context);
        tv_right.setOnClickListener(context);
    }

    private void initViews() {
        iv_back = (RelativeLayout) findViewById(R.id.iv_back);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.confirm);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(R.string.change_password);

        et_password = (EditText) findViewById(R.id.et_password);
        et_password_confirm = (EditText) findViewById(R.id.et_password_confirm);
        et_password_old = (EditText) findViewById(R.id.et_password_old);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_phone.setText(MyApplication.account);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                ScreenSwitch.finish(context);
                break;
            case R.id.tv_right:
                changePassword();
                break;
            default:
                break;
        }
    }

    private void changePassword() {
        final String password = et_password.getText().toString().trim();
        final String passwordconfirm = et_password_confirm.getText().toString().trim();
        final String passwordold = et_password_old.getText().toString().trim();
        // Checks run in order and stop at the first failure: old password, new password,
        // confirmation, then whether new and confirmation are equal. Input is trimmed, so an
        // all-space entry counts as empty.
        if (TextUtils.isEmpty(passwordold)) show(context, R.string.input_password_old);//密码不能为空
        else if (TextUtils.isEmpty(password)) show(context, R.string.input_password);
        else if (TextUtils.isEmpty(passwordconfirm)) show(context, R.string.confirm_password);
        else if (!password.equals(passwordconfirm)) show(context, R.string.password_error);
        else {
            String password_old = UtilSharedPreference.getStringValue(context, "accountpsw", "");
            Log.e(Tag, "password_old===" + password_old);
            // The stored value is an MD5 hash, so the typed old password is hashed the same way
            // before comparing. A mismatch never reaches the server.
            if (!password_old.equals(Tools.getMd5Value(passwordold)))
                show(context, R.string.password_old_error);
            else {
                prodialog = MyDialog.showProgress(context);
                // Network I/O runs off the main thread, and its results reach the UI only through
                // the handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject();
                            JSONObject param = new JSONObject();
                            // Both the old and the new password are sent as MD5 hashes, the same
                            // form that is stored locally.
                            param.accumulate("username", MyApplication.account);
                            param.accumulate("oldpassword", Tools.getMd5Value(passwordold));
                            param.accumulate("newpassword", Tools.getMd5Value(password));
                            json.accumulate("action", "change_password");
                            json.accumulate("params", param);
                            LL.json(json);
                            // The reply is passed through Tools.toCorrectJson and kept as a string
                            // for the handler to read once message 17 arrives.
                            RECODE = Tools.toCorrectJson(ServerHttp.http(json));
                            handler.sendEmptyMessage(17);
                            LL.json(RECODE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Created as a field while the activity is constructed, so it is bound to the main thread's
     * looper and handleMessage runs on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (prodialog != null && prodialog.isShowing()) {
                prodialog.dismiss();
            }

            // The literal "Exception" is treated as a network failure. Otherwise an error code of
            // "0" means success, and any other code shows a generic error.
            if (RECODE.equals("Exception"))
                show(context, R.string.no_network);
            else if (Tools.getErrorCode(RECODE).equals("0")) {
                show(context, R.string.change_success);
                // The new password is read again from the field and hashed, so that the stored
                // value and MyApplication.accountPwd match what the next old-password check
                // compares against.
                UtilSharedPreference.saveString(context, "accountpsw", Tools.getMd5Value(et_password.getText().toString().trim()));
                MyApplication.accountPwd = Tools.getMd5Value(et_password.getText().toString().trim());
                ScreenSwitch.finish(context);
            } else show(context, R.string.else_err);

        }
    };
}
