/*
 * Builds JSON requests of the form {"action": ..., "params": {...}}, posts them asynchronously
 * through OkHttpUtils and hands each raw reply string back to the LoginView. The view calls
 * Login() first. It calls isBandDevice() only after it has stored MyApplication.accountid, because
 * that request reads the id from there. Both requests route failures to showError().
 */
package solrorix.com.wifi.activity;

import com.orhanobut.logger.LL;

import org.json.JSONException;
import org.json.JSONObject;

import solrorix.com.wifi.application.MyApplication;
import solrorix.com.wifi.util.Tools;
import solrorix.com.wifi.util.network.OkHttpUtils;

class LoginPresenter {
    private LoginView loginView;
    LoginPresenter(LoginView loginView){
        this.loginView=loginView;
    }
    /**
     * Sends the login action with the username and the MD5 of the password. If building the JSON
     * throws, the partly built body is still posted.
     */
    void Login(String phone,String password){
        JSONObject json=new JSONObject();
        JSONObject param=new JSONObject();
        try {
            param.accumulate("username",phone);
            param.accumulate("password",Tools.getMd5Value(password));
            json.accumulate("action","login");
            json.accumulate("params",param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.getInstance().postEnqueue("http://api.example", json.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                loginView.showLoginSuccessful(respond);
            }

            @Override
            public void failure(String msg) {
                LL.e(msg);
                loginView.showError();
            }
        });
    }

    /**
     * 查询是否绑定设备
     */
    void isBandDevice(){
       JSONObject json=new JSONObject();
        JSONObject param=new JSONObject();
        try {
            param.accumulate("accountid",MyApplication.accountid);
            json.accumulate("action","get_did");
            json.accumulate("params",param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpUtils.getInstance().postEnqueue("http://api.example", json.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                loginView.showCheckISBandDevice(respond);
            }

            @Override
            public void failure(String msg) {
                LL.e(msg);
                loginView.showError();
            }
        });
    }

    /**
     * Callbacks the presenter drives: one per successful reply type and one shared failure path.
     */
    interface LoginView{
        void showLoginSuccessful(String respond);
        void showError();
        void showCheckISBandDevice(String respond);
    }
}
