/*
 * Sends the two server requests of the email password-recovery route, asking for a code and
 * checking one, and reports each result to the attached ForgetPasswordView. Each request is a JSON
 * object with an action name and a nested params object, posted asynchronously through
 * OkHttpUtils. A response body is parsed with Gson into BaseResult and forwarded only while the
 * view is still attached, so a view that has been detached gets no callback.
 */
package solrorix.com.wifi.activity;

import com.google.gson.Gson;
import com.orhanobut.logger.LL;

import org.json.JSONObject;

import solrorix.com.wifi.bean.BaseResult;
import solrorix.com.wifi.mvp.presenter.BasePresenter;
import solrorix.com.wifi.mvp.presenter.BaseView;
import solrorix.com.wifi.util.network.OkHttpUtils;

public class ForgetPasswordPresenter extends BasePresenter<ForgetPasswordPresenter.ForgetPasswordView> {

    public void verifyEmailCode(String email, String checkcode) {
        LL.e(checkcode);
        JSONObject jsonObject = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            // params is filled after being placed in the outer object. It still reaches the
            // request because the outer object holds that same params instance and is serialized
            // only by toString below. A JSON error is printed and the request is still sent.
            jsonObject.accumulate("action", "check_code");
            jsonObject.accumulate("params", params);
            params.accumulate("email", email);
            params.accumulate("checkcode", checkcode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpUtils.getInstance().postEnqueue("http://api.example", jsonObject.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                Gson gson = new Gson();
                BaseResult result = gson.fromJson(respond, BaseResult.class);
                if (isViewAttached()) {
                    getView().showVerifyEmailCodeOk(result);
                }
            }

            @Override
            public void failure(String msg) {
                if (isViewAttached()) {
                    getView().showVerifyEmailCodeError();
                }
            }
        });
    }

    public ForgetPasswordPresenter(ForgetPasswordView forgetPasswordView) {
        // Attaching in the constructor makes the view available from the first request onward.
        attachView(forgetPasswordView);
    }

    interface ForgetPasswordView extends BaseView {

        void getEmailCodeOk(BaseResult result);

        void getEmailCodeError();

        void showVerifyEmailCodeOk(BaseResult result);

        void showVerifyEmailCodeError();
    }

    //获取邮箱验证码
    public void getEmailCode(String email, String codepage) {
        // Builds the get_checkcode request with the email and the caller's codepage string; a
        // parsed answer goes to getEmailCodeOk and a failed request to getEmailCodeError.
        JSONObject jsonObject = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            jsonObject.accumulate("action", "get_checkcode");
            jsonObject.accumulate("params", params);
            params.accumulate("email", email);
            params.accumulate("codepage", codepage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpUtils.getInstance().postEnqueue("http://api.example", jsonObject.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                Gson gson = new Gson();
                BaseResult result = gson.fromJson(respond, BaseResult.class);
                if (isViewAttached()) {
                    getView().getEmailCodeOk(result);
                }
            }

            @Override
            public void failure(String msg) {
                if (isViewAttached()) {
                    getView().getEmailCodeError();
                }
            }
        });
    }


}
