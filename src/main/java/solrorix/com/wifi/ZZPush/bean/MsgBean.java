/*
 * Holds a parsed push message: one action string and a list of entries, each with a numeric id,
 * alert text and a data id.
 */
package solrorix.com.wifi.ZZPush.bean;

import java.util.List;

/**
 * 推送消息 push_send
 */
public class MsgBean {
    private String action;
    private List<ParamsBean> params;

    public String getAction() {
        return action;
    }

    public List<ParamsBean> getParams() {
        return params;
    }

    /**
     * Only getters exist, so nothing in this class sets these fields.
     */
    public static class ParamsBean {
        private int id;
        private String alert;
        private String dataid;

        public int getId() {
            return id;
        }

        public String getAlert() {
            return alert;
        }

        public String getDataid() {
            return dataid;
        }
    }
}
