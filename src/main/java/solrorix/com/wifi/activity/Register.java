/*
 * Registration screen that checks the account (a mobile number or an email) and two matching
 * password entries, then sends a "register" request from a worker thread. The worker stores the
 * response in RECODE and then posts a message to the handler. On the UI side, the handler
 * dismisses the progress dialog and picks the message to show from that stored text. Code "0"
 * finishes the screen, "-2" means the account already exists, and the literal "Exception" means
 * the network failed.
 */
package solrorix.com.wifi.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import solrorix.com.wifi.hemadynamometer.R;
import solrorix.com.wifi.util.MyDialog;
import solrorix.com.wifi.util.ScreenSwitch;
import solrorix.com.wifi.util.ServerHttp;
import solrorix.com.wifi.util.Tools;

public class Register extends BaseActivity implements View.OnClickListener {
    private Register context;
    private String Tag = "Register";
    private RelativeLayout iv_back;
    private Button bt_register;
    private EditText et_phone, et_password, et_password_confirm;
    /**
     * Written by the worker thread just before it posts the message, so handleMessage reads the
     * latest response.
     */
    private String RECODE;
    private Dialog prodialog;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            if (prodialog != null && prodialog.isShowing()) {
                prodialog.dismiss();
            }
            // The literal "Exception" is taken as a network failure and is checked before any
            // error code is parsed.
            if (RECODE.equals("Exception")) {
                show(context, R.string.no_network);
            } else {
                if (Tools.getErrorCode(RECODE).equals("0")) {
                    show(context, R.string.register_success);
                    ScreenSwitch.finish(context);
                } else if (Tools.getErrorCode(RECODE).equals("-2")) {
                    show(context, R.string.account_registered);
                } else {
                    // Any other code, for example "-1", shows the else_err text followed by the
                    // whole raw response.
                    show(context, getString(R.string.else_err) + RECODE);
                }
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_register);
        initViews();
        initEvents();

    }

    private void initEvents() {
        iv_back.setOnClickListener(context);
        bt_register.setOnClickListener(context);

    }

    private void initViews() {
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getResources().getString(R.string.must_message));
        iv_back = (RelativeLayout) findViewById(R.id.iv_back);
        et_phone = (EditText) findViewById(R.id.et_account);
        et_password = (EditText) findViewById(R.id.et_password);
        et_password_confirm = (EditText) findViewById(R.id.et_password_confirm);
        bt_register = (Button) findViewById(R.id.bt_register);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                ScreenSwitch.finish(context);
                break;
            case R.id.bt_register:
                register();
                break;
            default:
                break;
        }
    }

    /**
     * The checks run in order, and the first one that fails shows its message; nothing is sent
     * until all of them pass.
     */
    private void register() {
        final String phone = et_phone.getText().toString().trim();
        final String password = et_password.getText().toString().trim();
        final String password_confirm = et_password_confirm.getText()
                .toString().trim();

        if (TextUtils.isEmpty(phone)) {
            show(context, R.string.input_account);
        } else if (Tools.isNumeric(phone) && !Tools.isMobileNO(phone)) {
            show(context, R.string.error_phone);
        } else if (!Tools.isNumeric(phone) && !Tools.isEmail(phone)) {
            show(context, R.string.error_email);
        } else if (TextUtils.isEmpty(password)) {
            show(context, R.string.input_password);
        } else if (TextUtils.isEmpty(password_confirm)) {
            show(context, R.string.confirm_password);
        } else if (!password.equals(password_confirm)) {
            show(context, R.string.password_error);
        } else {
            // The dialog is shown before the thread starts and is dismissed only in handleMessage.
            prodialog = MyDialog.showProgress(context);
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        JSONObject json = new JSONObject();
                        JSONObject param = new JSONObject();
                        param.accumulate("username", phone);
                        // The server receives the MD5 value of the trimmed password, not the text
                        // itself.
                        param.accumulate("password", Tools.getMd5Value(password));
                        json.accumulate("action", "register");
                        json.accumulate("params", param);
                        // the request carries the password hash, so only the action is logged
                        Log.e(Tag, "json===" + json.optString("action"));
                        // RECODE must be set before the message is sent, because handleMessage
                        // reads it straight away.
                        RECODE = Tools.toCorrectJson(
                                ServerHttp.http(json));
                        // The handler does not look at the message code 0x11; any message triggers
                        // the same handling.
                        handler.sendEmptyMessage(0x11);
                        Log.e(Tag, "RECODE====" + RECODE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }

    }

}
