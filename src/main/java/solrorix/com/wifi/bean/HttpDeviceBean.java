/*
 * Holds a reply's params list; each Did entry wraps a single device id string read through a
 * getter.
 */
package solrorix.com.wifi.bean;

import java.util.List;

/**
 * 设备 did 列表
 */
public class HttpDeviceBean {
    private List<Did> params;

    public List<Did> getParams() {
        return params;
    }

    public static class Did {
        private String did;

        public String getDid() {
            return did;
        }
    }
}
