/*
 * Login screen that checks the typed account and password, then signs in through LoginPresenter in
 * two chained requests. The login button runs login(), which validates the input, opens a progress
 * dialog and asks the presenter to log in. On success, showLoginSuccessful() stores the account
 * id, account and hashed password in shared preferences and in MyApplication's static fields, then
 * asks the presenter whether a device is bound. showCheckISBandDevice() either closes the screen
 * or moves on to SetWifi. The progress dialog stays open across both requests and is closed by the
 * last callback or by showError().
 */
package solrorix.com.wifi.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.orhanobut.logger.LL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solrorix.com.wifi.application.MyApplication;
import solrorix.com.wifi.hemadynamometer.R;
import solrorix.com.wifi.util.MyDialog;
import solrorix.com.wifi.util.ScreenSwitch;
import solrorix.com.wifi.util.Tools;
import solrorix.com.wifi.util.UtilSharedPreference;

/**
 * 登录页面
 */
public class Login extends BaseActivity implements View.OnClickListener, LoginPresenter.LoginView {
    private EditText etAccount, et_password;
    private String Tag = "huang-Login";
    private Button bt_login;
    private TextView tv_register;
    private TextView tv_forgetpassword;
    private LoginPresenter presenter;
    private Dialog prodialog;
    /**
     * MD5 of the last submitted password. login() sets it and showLoginSuccessful() persists it,
     * so it must be set before the request completes.
     */
    private String psw = "";
    /**
     * Trimmed account from the last submit, kept because the local in login() shadows it and the
     * success callback needs it.
     */
    private String account = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CreatLoginPresenter();
        setContentView(R.layout.activity_login);
        initViews();
        initEvents();
    }
    private void CreatLoginPresenter() {
        presenter=new LoginPresenter(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void initEvents() {
        tv_forgetpassword.setOnClickListener(this);
        tv_register.setOnClickListener(this);
        bt_login.setOnClickListener(this);
    }

    private void initViews() {

        tv_register = (TextView) findViewById(R.id.tv_register);
        tv_forgetpassword = (TextView) findViewById(R.id.tv_forget_password);//忘记密码
        bt_login = (Button) findViewById(R.id.bt_login);
        etAccount = (EditText) findViewById(R.id.et_account);
        et_password = (EditText) findViewById(R.id.et_password);
        CheckBox cbIsshownum = (CheckBox) findViewById(R.id.cb_isshownum);
        // Switches the password field between a visible-password and a hidden-password input type
        // each time the box is toggled.
        cbIsshownum.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    //选中，显示密码
                    et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }else{
                    //否则隐藏密码
                   et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Routes clicks from the three views registered in initEvents(). The two text links open
        // other screens without closing this one.
        switch (v.getId()) {
            case R.id.bt_login:
                login();
                break;
            case R.id.tv_forget_password://忘记密码
                ScreenSwitch.switchActivity(this, ForgetPassword.class, null);
                break;
            case R.id.tv_register://立即注册
                ScreenSwitch.switchActivity(this, Register.class, null);
                break;
        }
    }

    /**
     * Validates in a fixed order and shows only the first message that applies. For example,
     * "12345" is all digits but not a mobile number, so it gives error_phone; "abc" is neither
     * numeric nor an email, so it gives error_email. The password is checked last.
     */
    private void login() {
     String account = etAccount.getText().toString().trim();
        String password = et_password.getText().toString().trim();

        if (TextUtils.isEmpty(account)) {
            show(this,R.string.input_account);
        } else if (Tools.isNumeric(account) && !Tools.isMobileNO(account)) {
            show(this,R.string.error_phone);

        }  else if (!Tools.isNumeric(account) && !Tools.isEmail(account)) {
            show(this,R.string.error_email);
        }  else if(TextUtils.isEmpty(password)){
            show(this,R.string.input_password);
        }else {
            prodialog = MyDialog.showProgress(this);
            // The hash is kept only for storage. The presenter receives the raw password and
            // hashes it itself.
            psw=Tools.getMd5Value(password);
            this.account=account;
        presenter.Login(account,password);
          }
    }


    /**
     * Handles the login reply by its error code. Code "0" reads accountid from the first element
     * of "params" and starts the device check while keeping the progress dialog open. Every other
     * code closes the dialog and shows a message.
     */
    @Override
    public void showLoginSuccessful(String respond) {
        if(Tools.getErrorCode(respond).equals("0")){
            try {
                JSONObject jsonObject=new JSONObject(respond);
                JSONArray jsonArray=jsonObject.getJSONArray("params");
                JSONObject jsonObject1=jsonArray.getJSONObject(0);
               String accountid=jsonObject1.getString("accountid");
                UtilSharedPreference.saveString(this,"accountid",accountid);//保存用户的账户id
                 UtilSharedPreference.saveString(this,"accountpsw",psw);
                 UtilSharedPreference.saveString(this,"account",account);
                UtilSharedPreference.saveBoolean(this,"login.just.now",true);
                // MyApplication.accountid has to be assigned before isBandDevice(), because the
                // presenter reads the id from this static field to build its request.
                MyApplication.accountPwd=psw;
                MyApplication.accountid=accountid;
                MyApplication.account=account;
                Log.e(Tag,"accountid==="+accountid);
                presenter.isBandDevice();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(Tools.getErrorCode(respond).equals("-1")||Tools.getErrorCode(respond).equals("-3")||Tools.getErrorCode(respond).equals("-10")){
            if(prodialog != null&&prodialog.isShowing()){
                prodialog.dismiss();
            }
            show(this,R.string.error_account_or_password);
        }else if(Tools.getErrorCode(respond).equals("-9")){
            if(prodialog != null&&prodialog.isShowing()){
                prodialog.dismiss();
            }
            show(this,R.string.no_account);
        }else{
            if(prodialog != null&&prodialog.isShowing()){
                prodialog.dismiss();
            }
            show(this,R.string.else_err);
        }
    }

    @Override
    public void showError() {
        if(prodialog != null&&prodialog.isShowing()){
            prodialog.dismiss();
        }
        show(this,R.string.no_network);
    }

    @Override
    public void showCheckISBandDevice(String respond) {
        if(prodialog != null&&prodialog.isShowing()){
            prodialog.dismiss();
        }
        if(Tools.getErrorCode(respond).equals("0")){
            try {
                JSONObject jsonObject=new JSONObject(respond);
                JSONArray jsonArray=jsonObject.getJSONArray("params");
                LL.json(respond);
                // A non-empty "params" array means a device id exists for the account, so the
                // screen just finishes. An empty array sends the user to SetWifi and also
                // finishes. A non-zero code leaves the user on this screen.
                if(jsonArray.length()>0){//绑定了设备
                    JSONObject jsonObject1=jsonArray.getJSONObject(0);
                    String did=jsonObject1.getString("did");
                    Log.e(Tag,"did=="+did);
                    show(Login.this,R.string.login_success);
                    this.finish();
                }else{
                    show(Login.this,R.string.login_success);
                    ScreenSwitch.switchActivity(Login.this,SetWifi.class,null);//如果没绑定则跳到绑定页面
                    finish();

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            show(Login.this,R.string.else_err);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(prodialog!=null){
            prodialog.dismiss();
            prodialog.cancel();
            prodialog=null;
        }
    }
}
