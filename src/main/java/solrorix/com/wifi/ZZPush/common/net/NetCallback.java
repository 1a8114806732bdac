/*
 * Defines the same success and failure callback pair as the callback package's NetCallback, placed
 * in the net package.
 */
package solrorix.com.wifi.ZZPush.common.net;

public interface NetCallback {
    void success(String result);
    void fail(String Error);
}
