/*
 * Holds a device id and password fixed at construction, plus a band flag that setBand can change
 * later; Serializable, so it can be written as a whole object.
 */
package solrorix.com.wifi.bean;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    private String did;
    private String password;
    private boolean band;

    public DeviceInfo(String did, String password, boolean band) {
        this.did = did;
        this.password = password;
        this.band = band;
    }

    public String getDid() {
        return did;
    }

    public String getPassword() {
        return password;
    }

    public boolean isBand() {
        return band;
    }

    public void setBand(boolean band) {
        this.band = band;
    }
}
