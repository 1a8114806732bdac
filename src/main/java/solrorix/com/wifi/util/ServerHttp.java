/*
 * Posts a JSON object to the API server and returns the reply body as a string.
 */
package solrorix.com.wifi.util;

import org.json.JSONObject;

import solrorix.com.wifi.util.network.OkHttpUtils;

/**
 * 同步请求，在子线程调用；失败时返回 "Exception"
 */
public class ServerHttp {

    public static String http(JSONObject json) {
        try {
            return OkHttpUtils.getInstance().post("http://api.example", json.toString());
        } catch (Exception e) {
            // The marker contains no braces, so Tools.toCorrectJson returns it unchanged.
            return "Exception";
        }
    }

    public static String httpBind(JSONObject json) {
        return http(json);
    }
}
