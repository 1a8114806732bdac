/*
 * Screen that sets a new password for the account named in the "phone" intent extra. It first
 * checks that the two password entries are filled in and match. Then a worker thread sends a
 * "reset_password" request, stores the response in RECODE and posts a message. The UI handler
 * dismisses the progress dialog and reacts to the result. Code "0" returns RESULT_OK and finishes,
 * "-1" reports a failed change, and the literal "Exception" means the network failed.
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

import com.orhanobut.logger.LL;

import org.json.JSONException;
import org.json.JSONObject;

import solrorix.com.wifi.hemadynamometer.R;
import solrorix.com.wifi.util.MyDialog;
import solrorix.com.wifi.util.ScreenSwitch;
import solrorix.com.wifi.util.ServerHttp;
import solrorix.com.wifi.util.Tools;

public class ResetPassword extends BaseActivity implements View.OnClickListener {
    private ResetPassword context;
    private String Tag = "ResetPassword";
    private RelativeLayout iv_back;
    private TextView tv_title;
    private Button bt_sure;
    private EditText et_password, et_password_confirm;
    /**
     * Written by the worker thread before it posts to the handler, then read in handleMessage.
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

            if (RECODE.equals("Exception")) {
                show(context, R.string.no_network);
            } else {
                if (Tools.getErrorCode(RECODE).equals("0")) {
                    show(context, R.string.change_success);
                    // The result is set before finishing, so the caller receives RESULT_OK only
                    // when the server returns code "0".
                    setResult(RESULT_OK);
                    ResetPassword.this.finish();
                } else if (Tools.getErrorCode(RECODE).equals("-1")) {
                    show(context, R.string.change_fail);
                } else {
                    // Unlike on the registration screen, the raw response is not added to this
                    // message.
                    show(context, R.string.else_err);
                }
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_resetpassword);
        initViews();
        initEvents();
    }

    private void initEvents() {
        iv_back.setOnClickListener(context);
        bt_sure.setOnClickListener(context);

    }

    private void initViews() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getResources().getString(R.string.reset_psw));
        iv_back = (RelativeLayout) findViewById(R.id.iv_back);
        et_password = (EditText) findViewById(R.id.et_password);
        et_password_confirm = (EditText) findViewById(R.id.et_password_confirm);
        bt_sure = (Button) findViewById(R.id.bt_sure);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                ScreenSwitch.finish(context);
                break;
            case R.id.bt_sure:
                resetPassword();
                break;
            default:
                break;
        }
    }


    /**
     * Finishes without setting a result, so the caller sees the default RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    private void resetPassword() {
        // The account name comes from the launching intent, not from a field on this screen.
        final String phone = getIntent().getStringExtra("phone");
        LL.e(phone);
        final String password = et_password.getText().toString().trim();
        final String password_confirm = et_password_confirm.getText()
                .toString().trim();

        // The checks run in order, and the first empty or mismatched entry stops the request from
        // being sent.
        if (TextUtils.isEmpty(password)) {
            show(context, R.string.input_password);
        } else if (TextUtils.isEmpty(password_confirm)) {
            show(context, R.string.confirm_password);
        } else if (!password.equals(password_confirm)) {
            show(context, R.string.password_error);
        } else {


            prodialog = MyDialog.showProgress(context);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        JSONObject json = new JSONObject();
                        JSONObject param = new JSONObject();
                        param.accumulate("username", phone);
                        // The new password is sent as the MD5 value of the trimmed text, under the
                        // key "newpassword".
                        param.accumulate("newpassword", Tools.getMd5Value(password));
                        json.accumulate("action", "reset_password");
                        json.accumulate("params", param);
                        // the request carries the password hash, so only the action is logged
                        Log.e(Tag, "Json===" + json.optString("action"));

                        // RECODE is assigned before the message is sent, because the handler reads
                        // it as soon as the message is handled.
                        RECODE = Tools.toCorrectJson(
                                ServerHttp.http(json));
                        Log.e(Tag, "RECODE====" + RECODE);
                        // The handler ignores the message code and acts only on RECODE.
                        handler.sendEmptyMessage(0x11);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }).start();

        }
    }
}
