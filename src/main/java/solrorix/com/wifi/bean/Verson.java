/*
 * Maps a version-check reply: an int error code and params holding a version string and a url
 * string, exposed only through getters.
 */
package solrorix.com.wifi.bean;

/**
 * 最新版本 get_version
 */
public class Verson {
    private int error;
    private Params params;

    public int getError() {
        return error;
    }

    public Params getParams() {
        return params;
    }

    public static class Params {
        private String ver;
        private String url;

        public String getVer() {
            return ver;
        }

        public String getUrl() {
            return url;
        }
    }
}
