/*
 * Sends the two server requests behind the device search screen and hands each response string
 * back to the SearchStepThreeView. searchDevice posts a read_ssidpassword_did action carrying the
 * check string through ServerHttp on an RxJava io thread, corrects it with Tools.toCorrectJson and
 * delivers it on the main thread. getDid posts a get_did action with the application's account id
 * through OkHttpUtils and routes the outcome to the success or error callback.
 */
package solrorix.com.wifi.activity;

import com.orhanobut.logger.LL;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import solrorix.com.wifi.application.MyApplication;
import solrorix.com.wifi.util.ServerHttp;
import solrorix.com.wifi.util.Tools;
import solrorix.com.wifi.util.network.OkHttpUtils;

/**
 * 搜索页面presenter
 */
public class SearchStepThreePresenter {

    private final SearchStepThreeView searchStepThreeView;

    public SearchStepThreePresenter(SearchStepThreeView searchStepThreeView) {
        this.searchStepThreeView = searchStepThreeView;
    }
    /**
     * Builds {action, params: {mycheck}}; each call creates and subscribes a new Observable, so
     * every poll tick that passes the view's gate sends its own request.
     */
    public void searchDevice(String myCheck) {

        JSONObject json = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            json.accumulate("action", "read_ssidpassword_did");
            params.accumulate("mycheck", myCheck);
            json.accumulate("params", params);
        } catch (Exception e) {
            LL.e(e.getMessage());
        }
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // Runs on the io scheduler; the response is corrected before it is emitted, then
                // observed on the main thread.
                String respond = ServerHttp.httpBind(json);
                respond = Tools.toCorrectJson(respond);
                subscriber.onNext(respond);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                LL.json(s);
                searchStepThreeView.showSearchResult(s);
            }
        });

    }

    /**
     * 获取 Did
     */
    public void getDid() {

        JSONObject json = new JSONObject();
        JSONObject param = new JSONObject();

        try {
            // The account id is read from MyApplication at the moment of the call.
            param.accumulate("accountid", MyApplication.accountid);
            json.accumulate("action", "get_did");
            json.accumulate("params", param);
            LL.json(json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        OkHttpUtils.getInstance().postEnqueue("http://bp-server.example", json.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                LL.json(respond);
                searchStepThreeView.getDidSuccessful(respond);
            }

            @Override
            public void failure(String msg) {
                searchStepThreeView.getDidError();
            }
        });
    }

    /**
     * 搜索页面  view 接口
     */
    public interface SearchStepThreeView {

        /**
         * Called on the main thread with the corrected search response; the view treats the
         * literal 'Exception' as a failure.
         */
        void showSearchResult(String respond);

        /**
         * Receives the get_did response body; a failed request goes to getDidError instead.
         */
        void getDidSuccessful(String respond);

        void getDidError();
    }
}
