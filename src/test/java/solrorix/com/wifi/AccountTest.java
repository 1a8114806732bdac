/*
 * Robolectric tests of the account screens, driven through the UI the way a user would, against
 * the Backend that AppRun starts. Each test opens screens with click and follow, types into
 * fields, and checks toasts, finishing activities, saved preferences and what the back end
 * accepted. The tests cover registration checks, login outcomes, logout, password change, and both
 * password-reset routes: a mailed code, and an SMS code that sits behind a permission prompt.
 * Helpers such as logsIn call the back end directly to check effects without going through the
 * app.
 */
package solrorix.com.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import solrorix.com.wifi.activity.Account;
import solrorix.com.wifi.activity.ChangePassword;
import solrorix.com.wifi.activity.ForgetPassword;
import solrorix.com.wifi.activity.Home;
import solrorix.com.wifi.activity.Login;
import solrorix.com.wifi.activity.Register;
import solrorix.com.wifi.activity.ResetPassword;
import solrorix.com.wifi.activity.SetWifi;
import solrorix.com.wifi.activity.Setting;
import solrorix.com.wifi.hemadynamometer.R;
import solrorix.com.wifi.util.Tools;
import solrorix.com.wifi.util.UtilSharedPreference;
import standin.Monitor;

public class AccountTest extends AppRun {

    /**
     * Each call launches a fresh Home, which AppRun tracks and destroys after the test, then
     * follows the login tap to the Login screen.
     */
    private Login openLogin() {
        Home home = launchHome().get();
        click(home, R.id.ll_login);
        return follow(home, Login.class);
    }

    private boolean logsIn(String username, String password) throws Exception {
        // True when the back end returns any result for the login action. The password goes
        // through Tools.getMd5Value, the same way account stores it.
        return call("login", new JSONObject().put("username", username).put("password", Tools.getMd5Value(password))) != null;
    }

    /**
     * Starts again from a new Home each time, so one test can register several accounts in a row.
     * It returns the Register screen without waiting for the reply.
     */
    private Register register(String account, String password, String confirm) {
        Login login = openLogin();
        click(login, R.id.tv_register);
        Register register = follow(login, Register.class);
        type(register, R.id.et_account, account);
        type(register, R.id.et_password, password);
        type(register, R.id.et_password_confirm, confirm);
        click(register, R.id.bt_register);
        return register;
    }

    @Test
    public void registerMobileAndEmailOnceEach() throws Exception {
        Register register = register("13800138000", "secret1", "secret1");
        awaitToast(R.string.register_success);
        assertTrue(register.isFinishing());
        // A second account, using an email address, shows that both account forms are accepted.
        // Both logins are then checked directly against the back end.
        register("someone@example.com", "secret2", "secret2");
        awaitToast(R.string.register_success);
        assertTrue(logsIn("13800138000", "secret1") && logsIn("someone@example.com", "secret2"));

        // Reusing the first number with a new password must be refused with the already-registered
        // toast.
        register("13800138000", "other", "other");
        awaitToast(R.string.account_registered);
    }

    @Test
    public void registerChecksTheFieldsBeforeSending() throws Exception {
        // Each row holds account, password and confirmation, paired by index with the expected
        // toast: empty account, a five-digit number, an email with no domain, empty password,
        // empty confirmation, and finally two different passwords.
        String[][] cases = {{"", "a", "a"}, {"12345", "a", "a"}, {"nobody@", "a", "a"}, {"13800138000", "", ""},
                {"13800138000", "a", ""}, {"13800138000", "a", "b"}};
        int[] toasts = {R.string.input_account, R.string.error_phone, R.string.error_email, R.string.input_password,
                R.string.confirm_password, R.string.password_error};
        for (int i = 0; i < cases.length; i++) {
            register(cases[i][0], cases[i][1], cases[i][2]);
            // The toast is read immediately without awaiting, so each of these checks must show
            // its toast synchronously on the click.
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // None of the invalid forms may reach the back end.
        assertFalse(backend.actions.contains("register"));
    }

    @Test
    public void anUnreachableServerShowsNoNetwork() throws Exception {
        Login login = openLogin();
        // Stopping the back end after Login is open makes the next request fail at the network
        // level. Both login and registration must then show no_network.
        backend.stop();
        type(login, R.id.et_account, "someone@example.com");
        type(login, R.id.et_password, "secret");
        click(login, R.id.bt_login);
        awaitToast(R.string.no_network);
        register("13800138000", "secret", "secret");
        awaitToast(R.string.no_network);
    }

    @Test
    public void loginShowsErrorsThenOpensSetWifiWithoutDevice() throws Exception {
        account("someone@example.com", "secret");
        Login login = openLogin();
        // Turning the show-password box on must change both the transformation method and the
        // input type, and turning it off must hide the text again.
        CheckBox show = login.findViewById(R.id.cb_isshownum);
        show.setChecked(true);
        EditText password = login.findViewById(R.id.et_password);
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        show.setChecked(false);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        type(login, R.id.et_account, "someone@example.com");
        type(login, R.id.et_password, "wrong");
        click(login, R.id.bt_login);
        awaitToast(R.string.error_account_or_password);
        // Only the account field is replaced here, so the wrong password stays in place. Wrong
        // password and unknown account each give their own toast.
        type(login, R.id.et_account, "nobody@example.com");
        click(login, R.id.bt_login);
        awaitToast(R.string.no_account);

        type(login, R.id.et_account, "someone@example.com");
        type(login, R.id.et_password, "secret");
        click(login, R.id.bt_login);
        // A successful login stores the password value and the account name. With no device bound,
        // it then opens SetWifi.
        await(login::isFinishing);
        assertEquals(Tools.getMd5Value("secret"), UtilSharedPreference.getStringValue(app, "accountpsw", ""));
        assertEquals("someone@example.com", UtilSharedPreference.getStringValue(app, "account", ""));
        follow(login, SetWifi.class);
    }

    @Test
    public void loginWithDeviceReturnsToHomeWithMembers() throws Exception {
        String accountid = account("13800138000", "secret");
        member(accountid, "Grandma", "0", "1");
        // Brings a monitor online and binds it to the account, so the login finds a device.
        new Monitor(backend, "BP0001", "12345678").comeOnline("Net", "pw", "aa:bb:cc:dd:ee:ff");
        call("set_did", new JSONObject().put("accountid", accountid).put("did", "BP0001").put("password", ""));
        ActivityController<Home> home = launchHome();
        click(home.get(), R.id.ll_login);
        Login login = follow(home.get(), Login.class);
        type(login, R.id.et_account, "13800138000");
        type(login, R.id.et_password, "secret");
        click(login, R.id.bt_login);
        await(login::isFinishing);
        // With a device bound, Login finishes without opening anything, which returns to the Home
        // underneath.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        // Pausing and resuming Home makes it reload. Its title then shows the member's name once
        // the network reply arrives.
        home.pause().resume();
        TextView name = home.get().findViewById(R.id.tv_login);
        await(() -> name.getText().toString().equals("Grandma"));
    }

    private ActivityController<Home> loggedInHome() throws Exception {
        // Writes the login straight into preferences before Home starts, skipping the Login
        // screen.
        loggedIn("13800138000", "secret");
        return launchHome();
    }

    private Account openAccount(Home home) {
        click(home, R.id.iv_setting);
        Setting setting = follow(home, Setting.class);
        click(setting, R.id.tv_account);
        return follow(setting, Account.class);
    }

    @Test
    public void logoutClearsTheLoginAndOpensLogin() throws Exception {
        ActivityController<Home> home = loggedInHome();
        Setting setting;
        click(home.get(), R.id.iv_setting);
        setting = follow(home.get(), Setting.class);
        click(setting, R.id.tv_account);
        Account account = follow(setting, Account.class);
        assertEquals("13800138000", ((TextView) account.findViewById(R.id.tv_phone)).getText().toString());
        click(account, R.id.bt_exit);
        follow(account, Login.class);
        // The "x" default proves that logout stores an empty accountid rather than removing the
        // key.
        assertEquals("", UtilSharedPreference.getStringValue(app, "accountid", "x"));
        // Setting receives Account's result by hand here, and it must finish in response.
        returnResult(account, setting);
        assertTrue(setting.isFinishing());
        home.pause().resume();
        assertEquals(app.getString(R.string.please_login),
                ((TextView) home.get().findViewById(R.id.tv_login)).getText().toString());
    }

    @Test
    public void changePasswordChecksTheOldOneLocally() throws Exception {
        Account account = openAccount(loggedInHome().get());
        click(account, R.id.tv_change_password);
        ChangePassword change = follow(account, ChangePassword.class);
        type(change, R.id.et_password_old, "wrong");
        type(change, R.id.et_password, "newer");
        type(change, R.id.et_password_confirm, "newer");
        // The old password is checked locally: a wrong one is rejected and no change_password
        // request is sent.
        click(change, R.id.tv_right);
        assertEquals(app.getString(R.string.password_old_error), ShadowToast.getTextOfLatestToast());
        assertFalse(backend.actions.contains("change_password"));

        type(change, R.id.et_password_old, "secret");
        click(change, R.id.tv_right);
        awaitToast(R.string.change_success);
        assertTrue(change.isFinishing());
        // After the correct old password is entered, the back end accepts the new password and no
        // longer accepts the old one.
        assertTrue(logsIn("13800138000", "newer"));
        assertFalse(logsIn("13800138000", "secret"));
    }

    private ForgetPassword openForgetPassword() {
        Login login = openLogin();
        click(login, R.id.tv_forget_password);
        return follow(login, ForgetPassword.class);
    }

    /**
     * Expects the ForgetPassword screen to have opened ResetPassword. Fills both fields with the
     * same new password and waits for the success toast.
     */
    private void resetTo(ForgetPassword forget, String password) throws Exception {
        ResetPassword reset = follow(forget, ResetPassword.class);
        type(reset, R.id.et_password, password);
        type(reset, R.id.et_password_confirm, password);
        click(reset, R.id.bt_sure);
        awaitToast(R.string.change_success);
    }

    @Test
    public void forgotPasswordByEmail() throws Exception {
        account("someone@example.com", "secret");
        ForgetPassword forget = openForgetPassword();
        type(forget, R.id.et_account, "someone@example.com");
        click(forget, R.id.btn_get_code);
        // The button becoming disabled shows that the code request went out.
        await(() -> !forget.findViewById(R.id.btn_get_code).isEnabled());
        type(forget, R.id.et_code, "000");
        click(forget, R.id.bt_sure);
        awaitToast(R.string.verification_code_error_or_account_not_exist);

        // mailedCode returns the code the back end generated for that address.
        type(forget, R.id.et_code, backend.mailedCode("someone@example.com"));
        click(forget, R.id.bt_sure);
        await(forget::isFinishing);
        resetTo(forget, "fresh");
        assertTrue(logsIn("someone@example.com", "fresh"));
    }

    @Test
    public void emailCodeForUnknownAccountIsRefused() throws Exception {
        ForgetPassword forget = openForgetPassword();
        type(forget, R.id.et_account, "nobody@example.com");
        click(forget, R.id.btn_get_code);
        // An unknown address gets the email error toast, and no code is generated for it.
        awaitToast(R.string.error_email);
        assertEquals(null, backend.mailedCode("nobody@example.com"));
    }

    /** ForgetPassword after "Get code" for a registered mobile number. */
    private ForgetPassword smsCodeAsked() throws Exception {
        account("13800138000", "secret");
        ForgetPassword forget = openForgetPassword();
        type(forget, R.id.et_account, "13800138000");
        click(forget, R.id.btn_get_code);
        return forget;
    }

    @Test
    public void forgotPasswordBySms() throws Exception {
        // An instance created and destroyed beforehand. The later check that it is not finishing
        // shows that completing the code step finishes only the live screen.
        ActivityController<ForgetPassword> closed = Robolectric.buildActivity(ForgetPassword.class).setup().pause().stop().destroy();
        ForgetPassword forget = smsCodeAsked();
        // The SMS code is sent only after the phone permission is granted. It appears in the
        // SMSSDK log tag, and the digits are read from there.
        answerPermissions(forget, true);
        Matcher code = Pattern.compile("code is (\\d+)").matcher(ShadowLog.getLogsForTag("SMSSDK").get(0).msg);
        assertTrue(code.find());
        type(forget, R.id.et_code, "0");
        click(forget, R.id.bt_sure);
        // A wrong code is rejected synchronously, with no wait needed.
        assertEquals(app.getString(R.string.verification_code_error), ShadowToast.getTextOfLatestToast());
        type(forget, R.id.et_code, code.group(1));
        click(forget, R.id.bt_sure);
        assertTrue(forget.isFinishing());
        assertFalse(closed.get().isFinishing());
        resetTo(forget, "fresh");
        assertTrue(logsIn("13800138000", "fresh"));
    }

    @Test
    public void refusingThePhonePermissionSendsNoSmsCode() throws Exception {
        ForgetPassword forget = smsCodeAsked();
        // Denying the permission must leave the SMSSDK log empty.
        answerPermissions(forget, false);
        assertTrue(ShadowLog.getLogsForTag("SMSSDK").isEmpty());
    }
}
