/*
 * Lets a user who forgot their password prove control of a phone number or email address, then
 * opens ResetPassword with that account. The account text decides the route: an entry that
 * Tools.isNumeric accepts goes through SMSSDK, whose results arrive in eventHandler, and anything
 * else goes through ForgetPasswordPresenter, whose results arrive in the getEmailCodeOk and
 * showVerifyEmailCode callbacks. Both routes share one 61-second CountDownTimer. The timer locks
 * the get-code button and, when it expires, sets isTimeOut so the sure button refuses submissions
 * until a new code is requested. eventHandler is registered in initViews and unregistered in
 * onDestroy.
 */
package solrorix.com.wifi.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.apkfuns.logutils.LogUtils;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.orhanobut.logger.LL;

import java.util.List;

import solrorix.com.wifi.bean.BaseResult;
import solrorix.com.wifi.hemadynamometer.R;
import solrorix.com.wifi.util.MyDialog;
import solrorix.com.wifi.util.ScreenSwitch;
import solrorix.com.wifi.util.Tools;

public class ForgetPassword extends BaseActivity implements View.OnClickListener, ForgetPasswordPresenter.ForgetPasswordView {


    private RelativeLayout ivBack;
    private Button btSure;
    private Button btnGetCode;
    private EditText etAccount, etCode;
    private ForgetPasswordPresenter presenter;


    /**
     * Receives SMSSDK results for both requesting and submitting a phone code. A completed submit
     * opens ResetPassword with the typed account under the "phone" extra and closes this screen,
     * while a completed request only logs. Any result that is not complete treats data as a
     * Throwable for logging and shows the verification error. The progress dialog is dismissed at
     * the end whatever the outcome; the null check covers results from a code request made before
     * any submit has created it.
     */
    private EventHandler eventHandler = new EventHandler() {
        @Override
        public void afterEvent(int event, int result, Object data) {
            super.afterEvent(event, result, data);
            Log.e("ForgetPassword", "event===" + event + ",result===" + result + ",data===" + data);
            if (result == SMSSDK.RESULT_COMPLETE) {
                //回调完成
                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    //提交验证码成功
                    LogUtils.e("验证成功");
                    Intent intent = new Intent(getBaseContext(), ResetPassword.class);
                    intent.putExtra("phone", etAccount.getText().toString());
                    startActivity(intent);
                    finish();
                } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                    //获取验证码成功
                    LogUtils.e("我获取到验证码了吗");
                }
            } else {
                String message = ((Throwable) data).getMessage();
                show(getBaseContext(), R.string.verification_code_error);
                LogUtils.e(message);
            }
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    };
    /**
     * Set true by the timer's onFinish and back to false whenever a new code is requested
     * successfully. It starts false, so a code can be submitted before the get-code button was
     * ever used.
     */
    private boolean isTimeOut = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgetpassword);
        // The presenter attaches this activity as its view on construction, so email callbacks can
        // reach it from the first request.
        presenter = new ForgetPasswordPresenter(this);
        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering pairs with the registration in initViews, and cancelling the timer stops
        // further onTick calls from touching the button after the activity is gone.
        SMSSDK.unregisterEventHandler(eventHandler);
        timer.cancel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initEvents() {
        ivBack.setOnClickListener(this);
        btSure.setOnClickListener(this);
        btnGetCode.setOnClickListener(this);
    }

    private void initViews() {
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getResources().getText(R.string.forget_password));
        ivBack = findViewById(R.id.iv_back);
        btSure = findViewById(R.id.bt_sure);
        btnGetCode = findViewById(R.id.btn_get_code);
        etAccount = findViewById(R.id.et_account);
        etCode = findViewById(R.id.et_code);
        SMSSDK.registerEventHandler(eventHandler);
    }

    @Override
    public void onClick(View v) {
        // Both fields are read and trimmed on every click, including the back button, so all
        // checks below work on the trimmed text.
        String account = etAccount.getText().toString().trim();
        String code = etCode.getText().toString().trim();
        switch (v.getId()) {
            case R.id.bt_sure:
                // Checks run in order: empty account, then empty code, then an expired timer. Only
                // when all pass is the code sent, to SMS verification for a numeric account and to
                // the email check otherwise.
                if (TextUtils.isEmpty(account))
                    show(this, R.string.input_account);
                else if (TextUtils.isEmpty(code))
                    show(this, R.string.input_code);
                else if (isTimeOut) {
                    show(this, getString(R.string.verification_code_timed_out));
                } else {
                    if (Tools.isNumeric(account))
                        VerifyPhoneCode(account, code);
                    else
                        VerifyEmailCode(account, code);
                }

                break;
            case R.id.btn_get_code:
                // Requesting a code uses the same numeric test as submitting, so the same account
                // text is checked by the route that sent the code.
                if (Tools.isNumeric(account))
                    getPhoneVerifyCode(account);
                else
                    getEmailCode(account);
                break;
            case R.id.iv_back:
                ScreenSwitch.finish(this);
                break;
            default:
                break;
        }
    }

    /**
     * Email submissions reach the presenter only when Tools.isEmail accepts the account; the
     * server answer comes back through showVerifyEmailCodeOk or showVerifyEmailCodeError.
     */
    private void VerifyEmailCode(String account, String code) {
        if (Tools.isEmail(account))
            presenter.verifyEmailCode(account, code);
        else
            show(getBaseContext(), R.string.error_email);
    }

    /**
     * Created only by VerifyPhoneCode and dismissed by eventHandler.
     */
    private Dialog progressDialog;

    /**
     * Maps the device language from Tools.getLanguage to the codepage string sent with an email
     * code request. For example "zh" gives "936", while "en" and any unlisted language both give
     * "437".
     */
    private String getLanguageType() {
        String language = Tools.getLanguage(getBaseContext());
        String languageType;
        switch (language) {
            case "en":
                languageType = "437";
                break;
            case "zh":
                languageType = "936";
                break;
            case "vi":
                languageType = "1258";
                break;
            default:
                languageType = "437";
                break;
        }
        return languageType;
    }

    /**
     * Phone submissions must first pass Tools.isMobileNO; the progress dialog shown here stays up
     * until eventHandler receives the SMSSDK result.
     */
    private void VerifyPhoneCode(String account, String code) {
        if (Tools.isMobileNO(account)) {
            progressDialog = MyDialog.showProgress(this);
            LogUtils.e(account + "验证码 ：" + code);
            SMSSDK.submitVerificationCode("86", account, code);
        } else {
            show(this, R.string.error_phone);
        }
    }

    /**
     * Only an address Tools.isEmail accepts reaches the server; the request carries the codepage
     * from getLanguageType and its answer arrives in getEmailCodeOk.
     */
    private void getEmailCode(String account) {
        if (Tools.isEmail(account))
            presenter.getEmailCode(account, getLanguageType());
        else
            showToast(getResources().getString(R.string.error_phone_or_email));
    }

    private void getPhoneVerifyCode(String account) {
        if (!Tools.isMobileNO(account)) {
            showToast(getResources().getString(R.string.error_phone_or_email));
        } else {
            // Both phone permissions must be granted through Acp before any SMS code is requested.
            // On denial nothing is sent and only a log line is written, so the timer stays idle.
            String[] strings = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
            Acp.getInstance(this).request(new AcpOptions.Builder().setPermissions(strings)
                    .setDeniedMessage(getString(R.string.access_request_deny_msg))
                    .setDeniedCloseBtn(getString(R.string.access_request_close))
                    .setDeniedSettingBtn(getString(R.string.access_request_setting))
                    .setRationalMessage(getString(R.string.access_request_tip))
                    .setRationalBtn(getString(R.string.access_request_tip_btn_msg))
                    .build(), new AcpListener() {
                @Override
                public void onGranted() {
                    sendCode();
                    LogUtils.e("获取权限成功");
                }

                @Override
                public void onDenied(List<String> permissions) {
                    LogUtils.e("授权失败");
                }
            });
        }
    }
    /**
     * Reads the account field again when the permission callback fires, so the text checked here
     * is whatever the field holds at that moment. It rejects an empty field or a numeric entry
     * that is not a mobile number. Otherwise it clears isTimeOut and starts the countdown before
     * asking SMSSDK for the code.
     */
    private void sendCode() {
        String account = etAccount.getText().toString().trim();
        if (TextUtils.isEmpty(account))
            show(this, R.string.input_account);
        else if (Tools.isNumeric(account) && !Tools.isMobileNO(account)) {
            show(this, R.string.error_phone);
        } else {
            isTimeOut = false;
            timer.start();
            LogUtils.e("获取验证码");
            SMSSDK.getVerificationCode("86", account);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.e("onActivityResult"+resultCode);
        // Any result of RESULT_OK closes this screen as well, whatever the request code.
        if (resultCode == RESULT_OK) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showToast(String msg) {
        super.show(getBaseContext(), msg);
    }

    @Override
    public void getEmailCodeOk(BaseResult result) {
        switch (result.getError()) {
            case 0:
                isTimeOut = false;
                timer.start();
                break;
            case -1:
                show(getBaseContext(), R.string.data_table_operation_error);
                break;
            case -7:
                show(getBaseContext(), R.string.send_email_error);
                break;
            default:
                showToast(getResources().getString(R.string.error_email));
                break;
        }
    }

    @Override
    public void getEmailCodeError() {
        show(getBaseContext(), R.string.verification_code_error);
    }

    @Override
    public void showVerifyEmailCodeOk(BaseResult result) {
        LL.e(result.getError() + "");
        switch (result.getError()) {
            case 0:
                LogUtils.e("验证成功");
                Intent intent2 = new Intent(getBaseContext(), ResetPassword.class);
                intent2.putExtra("phone", etAccount.getText().toString());
                startActivity(intent2);
                finish();
                break;
            case -3:
                show(getBaseContext(), R.string.verification_code_error_or_account_not_exist);

                break;
            case -1:
                show(getBaseContext(), R.string.data_table_operation_error);
                break;
            default:
                break;
        }
    }

    @Override
    public void showVerifyEmailCodeError() {
        // Called when the request itself fails, so the message is the no-network text rather than
        // a code error.
        show(getBaseContext(), R.string.no_network);
    }

    /**
     * Counts down 61000 ms in 1000 ms steps. Each tick disables the get-code button and shows the
     * whole seconds left; for example, 45300 ms remaining gives 45 followed by the seconds label.
     * When it finishes, the button is re-enabled with the retry text and isTimeOut becomes true,
     * which blocks the sure button until the timer starts again.
     */
    private CountDownTimer timer = new CountDownTimer(61000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            btnGetCode.setEnabled(false);
            btnGetCode.setTextColor(Color.GRAY);
            btnGetCode.setText(String.valueOf(millisUntilFinished / 1000) + getString(R.string.second));
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onFinish() {
            btnGetCode.setTextColor(Color.WHITE);
            btnGetCode.setEnabled(true);
            btnGetCode.setText(R.string.get_verification_code_again);
            isTimeOut = true;
        }
    };

}
