/*
 * Sends the device-screen requests asynchronously: removing the account's old binding, binding a
 * device with its password, and registering the push token. The first two build their body with
 * request(); the push body comes from HomePresenter.tokenBanding. Each call reports either the raw
 * response or a failure to its matching pair of SeleteDeviceView methods.
 */
package solrorix.com.wifi.activity;

import org.json.JSONObject;

import com.orhanobut.logger.LL;

import solrorix.com.wifi.application.MyApplication;
import solrorix.com.wifi.util.network.OkHttpUtils;

/**
 * 选择设备页面 presenter：解除旧绑定、绑定设备、绑定推送
 */
public class SeleteDevicePresenter {
    private final SeleteDeviceView view;

    public SeleteDevicePresenter(SeleteDeviceView view) {
        this.view = view;
    }

    /**
     * Builds {"action": action, "params": {accountid, did, optional password}}; accumulate on a
     * fresh key behaves like put. If building throws, the error is logged and whatever was filled
     * so far is returned.
     */
    private static String request(String action, String did, String password) {
        JSONObject json = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            // Reads the logged-in account from the shared MyApplication state at send time.
            params.accumulate("accountid", MyApplication.accountid);
            params.accumulate("did", did);
            // deleteDevice passes null, so its params hold only accountid and did.
            if (password != null) {
                params.accumulate("password", password);
            }
            json.accumulate("action", action);
            json.accumulate("params", params);
        } catch (Exception e) {
            LL.e(e.getMessage());
        }
        return json.toString();
    }

    /**
     * 先删除本账户与该设备的旧绑定
     */
    public void deleteDevice(String did) {
        OkHttpUtils.getInstance().postEnqueue("http://api.example", request("delete_did", did, null), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                view.showPostAppKeyDidSuccessful(respond);
            }

            @Override
            public void failure(String msg) {
                view.showPostAppKeyDidError();
            }
        });
    }

    public void bindDevice(String did, String password) {
        OkHttpUtils.getInstance().postEnqueue("http://api.example", request("set_did", did, password), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                view.showBindDeviceOk(respond);
            }

            @Override
            public void failure(String msg) {
                view.showBindDeviceError();
            }
        });
    }

    public void bindZZPush(String language, String did) {
        String json = HomePresenter.tokenBanding(language, did).toString();
        OkHttpUtils.getInstance().postEnqueue("http://api.example", json, new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                view.showBindZZPushOk(respond);
            }

            @Override
            public void failure(String msg) {
                view.showBindZZPushError();
            }
        });
    }

    /**
     * Success methods get the raw response body to inspect; failure methods get nothing, so the
     * view cannot tell why a request failed.
     */
    public interface SeleteDeviceView {
        void showPostAppKeyDidSuccessful(String respond);

        void showPostAppKeyDidError();

        void showBindDeviceOk(String respond);

        void showBindDeviceError();

        void showBindZZPushOk(String respond);

        void showBindZZPushError();
    }
}
