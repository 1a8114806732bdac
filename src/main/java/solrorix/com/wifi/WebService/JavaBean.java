/*
 * Gson target for the web service's JSON reply: an action and error string plus a nested params
 * object whose access and code values are read back as strings.
 */
package solrorix.com.wifi.WebService;

public class JavaBean {
    private String action;
    private String error;
    private Params params;

    public String getAction() {
        return action;
    }

    public String getError() {
        return error;
    }

    public Params getParams() {
        return params;
    }

    class Params {
        private String access;
        private String code;

        public String getAccess() {
            return access;
        }

        public String getCode() {
            return code;
        }
    }
}
