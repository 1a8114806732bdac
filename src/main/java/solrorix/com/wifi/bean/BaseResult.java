/*
 * Maps a reply's integer error field, read through a single getter.
 */
package solrorix.com.wifi.bean;

public class BaseResult {
    private int error;

    public int getError() {
        return error;
    }
}
