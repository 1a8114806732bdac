/*
 * Stand-in for the Wi-Fi chip's smart-connection library (a device: no radio here). It records
 * the network it would send to the monitor and returns 0 as the library does on success.
 */
package mediatek.android.IoTManager;

public class IoTManagerNative {
    public static volatile String lastSsid;
    public static volatile String lastPassword;

    public int InitSmartConnection() {
        return 0;
    }

    public int StartSmartConnection(String ssid, String password, String target, byte authMode) {
        lastSsid = ssid;
        lastPassword = password;
        return 0;
    }

    public int StopSmartConnection() {
        return 0;
    }
}
