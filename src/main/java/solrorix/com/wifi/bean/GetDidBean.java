/*
 * Adds a string error field to the inherited did list of a get_did reply.
 */
package solrorix.com.wifi.bean;

/**
 * 账户绑定的设备 get_did
 */
public class GetDidBean extends HttpDeviceBean {
    private String error;

    public String getError() {
        return error;
    }
}
