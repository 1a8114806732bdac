/*
 * Defines a callback pair for reporting either a result string or an error string from a network
 * call.
 */
package solrorix.com.wifi.ZZPush.common.callback;

public interface NetCallback {

    void success(String result);
    void fail(String Error);
}
