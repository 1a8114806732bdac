/*
 * Issues the home screen's server requests: latest version, member list, the account's device ids,
 * push-token binding per device, 30 days of blood pressure readings for the current member, member
 * deletion and a single reading. Each method builds a JSON body with an action and params, mostly
 * from static fields of MyApplication, and posts it with OkHttpUtils. Results go to the HomeView
 * given to the constructor, usually as the raw response string for the view to parse. Unlike
 * ForgetPasswordPresenter, this class has no detach step, so every callback reaches the stored
 * view.
 */
package solrorix.com.wifi.activity;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.orhanobut.logger.LL;

import org.json.JSONException;
import org.json.JSONObject;

import solrorix.com.wifi.ZZPush.common.utils.ZZPushUtils;
import solrorix.com.wifi.application.MyApplication;
import solrorix.com.wifi.bean.GetDidBean;
import solrorix.com.wifi.bean.Verson;
import solrorix.com.wifi.util.Tools;
import solrorix.com.wifi.util.network.OkHttpUtils;

public class HomePresenter {

    /**
     * Fixed at construction; the only null checks on it are in the failure paths of isBandDevice
     * and bindZZPush.
     */
    private HomeView homeView;

    HomePresenter(HomeView homeView) {
        this.homeView = homeView;
    }

    private HomeView getView() {
        return this.homeView;
    }

    //获取最新版本号
    public void getVersonData() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Here params is an empty string rather than an object. A parsed Verson goes to
            // showGetVersonOk, and a failed request is dropped without telling the view.
            jsonObject.accumulate("action", "get_version");
            jsonObject.accumulate("params", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpUtils.getInstance().postEnqueue("http://api.example", jsonObject.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                Gson gson = new Gson();
                Verson result = gson.fromJson(respond, Verson.class);
                getView().showGetVersonOk(result);
            }

            @Override
            public void failure(String msg) {
            }
        });
    }

    /**
     * 获取成员列表
     */
    public void getMember() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject accountData = new JSONObject();

            // Sends the account id and password stored on MyApplication, and hands the raw
            // response to showMemberData for parsing.
            accountData.accumulate("accountid", MyApplication.accountid);
            accountData.accumulate("password", MyApplication.accountPwd);
            jsonObject.accumulate("action", "get_member");
            jsonObject.accumulate("params", accountData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpUtils.getInstance().postEnqueue("http://api.example", jsonObject.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                getView().showMemberData(respond);
            }

            @Override
            public void failure(String msg) {
                LL.e(msg);
                getView().showGetDataError();
            }
        });
    }

    /**
     * Asks for the device ids of the account. Only when the answer's error is "0" and the list is
     * non-empty does it walk every entry and call bindZZPush once per did, skipping all of them
     * when accountid is "0". For example, two dids give two token_banding requests. Any other
     * answer is ignored.
     */
    public void isBandDevice() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject accountData = new JSONObject();
            accountData.accumulate("accountid", MyApplication.accountid);
            jsonObject.accumulate("action", "get_did");
            jsonObject.accumulate("params", accountData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpUtils.getInstance().postEnqueue("http://api.example", jsonObject.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                Gson gson = new Gson();
                GetDidBean getDidBean = gson.fromJson(respond, GetDidBean.class);
                if (TextUtils.equals(getDidBean.getError(), "0") && getDidBean.getParams().size() > 0) {
                    for (int i = 0; i < getDidBean.getParams().size(); i++) {
                        String did = getDidBean.getParams().get(i).getDid();
                        if (!MyApplication.accountid.equals("0"))
                            bindZZPush(did);
                    }
                }

            }

            @Override
            public void failure(String msg) {
                LL.e(msg);
                if (homeView != null) {
                    getView().showGetDataError();
                }
            }
        });
    }


    public void bindZZPush(String did) {
        // Registers the push token for one device in the language of the view's Context; the
        // response is only logged.
        JSONObject jsonObject = tokenBanding(Tools.getLanguage(getView().getContext()), did);
        OkHttpUtils.getInstance().postEnqueue("http://api.example", jsonObject.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                LL.json(respond);
            }

            @Override
            public void failure(String msg) {
                if (homeView != null) {
                    getView().showGetDataError();
                }
            }
        });
    }

    /**
     * Static builder for the token_banding body. The language is mapped the same way as
     * ForgetPassword's getLanguageType: "zh" becomes "936", "vi" becomes "1258", and "en" or
     * anything else becomes "437". The body also carries the account id, the push token saved
     * under "token" by ZZPushUtils, the fixed values os "android" and push "1", and the device id.
     */
    static JSONObject tokenBanding(String language, String did) {
        String languageTyple;
        switch (language) {
            case "en":
                languageTyple = "437";
                break;
            case "zh":
                languageTyple = "936";
                break;
            case "vi":
                languageTyple = "1258";
                break;
            default:
                languageTyple = "437";
                break;
        }
        JSONObject jsonObject = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            params.accumulate("accountid", MyApplication.accountid);
            params.accumulate("token", ZZPushUtils.getSharedString("token"));
            params.accumulate("os", "android");
            params.accumulate("lang", languageTyple);
            params.accumulate("push", "1");
            params.accumulate("did", did);
            jsonObject.accumulate("action", "token_banding");
            jsonObject.accumulate("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    void getMemberData() {
        // Times are in seconds: stopTime is now, and startTime is 86400 * 30 = 2,592,000 seconds
        // earlier, that is 30 days back.
        long stopTime = System.currentTimeMillis() / 1000;
        long startTime = stopTime - 86400 * 30;
        // memberid is captured as final so the callback can tell show30Data which member the
        // readings belong to, even if MyApplication.member changes before the answer arrives.
        final String memberid = MyApplication.member.getMemberid();
        JSONObject jsonObject = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            params.accumulate("startdatetime", startTime);
            params.accumulate("stopdatetime", stopTime);
            params.accumulate("memberid", memberid);
            jsonObject.accumulate("action", "get_bloodpressure");
            jsonObject.accumulate("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpUtils.getInstance().postEnqueue("http://api.example", jsonObject.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                getView().show30Data(respond, memberid);
            }

            @Override
            public void failure(String msg) {
                getView().showGetDataError();
            }
        });
    }

    /**
     * position is not sent to the server; it is carried through to showDeleteSuccessful so the
     * view knows which row the deletion concerned.
     */
    void deleteMember(final int position, String memberid) {
        JSONObject jsonObject = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            params.accumulate("memberid", memberid);
            jsonObject.accumulate("action", "delete_member");
            jsonObject.accumulate("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpUtils.getInstance().postEnqueue("http://api.example", jsonObject.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                getView().showDeleteSuccessful(position, respond);
            }

            @Override
            public void failure(String msg) {
                LL.e(msg);
                getView().showDeleteError();
            }
        });
    }

    /**
     * Fetches one reading by its data id and passes the raw response to showGetLastDataSuccessful.
     */
    void getLastData(String id) {
        JSONObject jsonObject = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            params.accumulate("dataid", id);
            jsonObject.accumulate("action", "get_one_bloodpressure");
            jsonObject.accumulate("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.getInstance().postEnqueue("http://api.example", jsonObject.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                getView().showGetLastDataSuccessful(respond);
            }

            @Override
            public void failure(String msg) {
                getView().showGetDataError();
            }
        });
    }


    /**
     * The calls the presenter makes back; getContext supplies the Context used for the language
     * lookup in bindZZPush.
     */
    public interface HomeView {

        void showGetVersonOk(Verson versonData);

        Context getContext();

        void showMemberData(String respond);

        void showDeleteError();

        void showDeleteSuccessful(int position, String respond);

        void showGetDataError();

        void show30Data(String respond, String memberid);

        void showGetLastDataSuccessful(String respond);

    }
}
