/*
 * Loads and deletes a member's blood-pressure records by posting JSON requests, each wrapped as an
 * "action" plus "params" object, and passes the raw response text on to a RecodeView. Both
 * requests are sent asynchronously through OkHttpUtils, and every callback checks that the view is
 * still attached before it touches it. Calling setViewEmty drops the view, so any response that
 * arrives later is ignored.
 */
package solrorix.com.wifi.activity;

import com.apkfuns.logutils.LogUtils;
import com.orhanobut.logger.LL;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import solrorix.com.wifi.application.MyApplication;
import solrorix.com.wifi.util.network.OkHttpUtils;

class RecodePresenter {
    /**
     * A weak reference, so a pending request does not keep the view alive; it becomes null after
     * setViewEmty.
     */
    private WeakReference<RecodeView> recodeView;

    void getHistroyData() {
        // Seconds since the epoch; with startTime at 0 the query covers every record up to now.
        long stopTime = System.currentTimeMillis() / 1000;
        long startTime = 0;

        JSONObject json = new JSONObject();
        JSONObject param = new JSONObject();
        try {
            param.accumulate("accountid", MyApplication.accountid);
            param.accumulate("startdatetime", startTime);
            param.accumulate("stopdatetime", stopTime);
            param.accumulate("memberid", MyApplication.member.getMemberid());
            json.accumulate("action", "get_bloodpressure");
            json.accumulate("params", param);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The response can arrive after the view was detached or collected, so each branch checks
        // isAttchView before calling getView.
        OkHttpUtils.getInstance().postEnqueue("http://bloodpressure.example", json.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                if (isAttchView()) {
                    getView().showHistroyData(respond);
                }

                // The response is logged whether or not a view is still attached.
                LogUtils.json(respond);
            }

            @Override
            public void failure(String msg) {
                LL.e(msg);
                if (isAttchView()) {
                    getView().showError();
                }
            }
        });

    }

    /**
     * position is not sent to the server; it is only handed back to the view so it can tell which
     * row was deleted.
     */
    void deleteRecodeData(final int position, String id) {
        JSONObject json = new JSONObject();
        JSONObject param = new JSONObject();
        try {
            param.accumulate("presid", id);
            json.accumulate("action", "delete_bloodpressure");
            json.accumulate("params", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.getInstance().postEnqueue("http://bloodpressure.example", json.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                if (isAttchView()) {
                    getView().showDeleteSuccessful(position, respond);
                }

            }

            @Override
            public void failure(String msg) {
                if (isAttchView()) {
                    getView().showError();
                }
            }
        });
    }

    void setViewEmty() {
        recodeView = null;
    }

    interface RecodeView {
        void showHistroyData(String respond);

        void showDeleteSuccessful(int position, String respond);

        void showError();
    }

    RecodePresenter(RecodeView recodeView) {
        this.recodeView = new WeakReference<>(recodeView);
    }

    private boolean isAttchView() {
        // False in two cases: after setViewEmty has cleared the field, or when the view has been
        // garbage collected.
        return recodeView != null && recodeView.get() != null;

    }

    /**
     * Call this only after isAttchView returned true; otherwise the field or the referent may be
     * null.
     */
    private RecodeView getView() {
        return recodeView.get();

    }
}
