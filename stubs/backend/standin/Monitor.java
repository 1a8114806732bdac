/*
 * Stand-in for the Wi-Fi blood-pressure monitor (a device: none can be had here). It has a did and
 * an 8-character password, comes online on a network and tells the back end, answers the app's
 * UDP discovery broadcast, and takes readings that the back end stores and pushes.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;

public class Monitor {
    private final Backend backend;
    public final String did;
    public final String password;
    private DatagramSocket discovery;

    public Monitor(Backend backend, String did, String password) {
        this.backend = backend;
        this.did = did;
        this.password = password;
    }

    /** Joins the network (as the smart connection told it) and reports the check the app polls for. */
    public void comeOnline(String ssid, String wifiPassword, String bssid) throws JSONException {
        String mycheck = ("03E92711" + ssid + wifiPassword + bssid).toUpperCase().replace(":", "");
        backend.deviceOnline(did, password, mycheck);
    }

    /** Answers discovery packets on this UDP port: characters 20-51 of the reply hold the did, 96-103 the password. */
    public void answerDiscovery(int port) throws IOException {
        discovery = new DatagramSocket(null);
        discovery.setReuseAddress(true);
        discovery.bind(new InetSocketAddress(port));
        char[] reply = new char[105];
        Arrays.fill(reply, ' ');
        "fsrk".getChars(0, 4, reply, 0);
        did.getChars(0, did.length(), reply, 20);
        password.getChars(0, 8, reply, 96);
        reply[104] = (char) 0xEE;
        final byte[] bytes = new String(reply).getBytes(StandardCharsets.ISO_8859_1);
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[512];
            while (!discovery.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    discovery.receive(packet);
                    if (new String(buffer, 0, 4, StandardCharsets.ISO_8859_1).equals("fsrk")) {
                        discovery.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                    }
                } catch (IOException e) {
                    return;
                }
            }
        }, "monitor-discovery");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        if (discovery != null) {
            discovery.close();
        }
    }

    /** Takes a reading for user 0 or 1; the data id the back end gave it, or null when no member is that user. */
    public String measure(int user, int high, int low, int heartRate) throws JSONException {
        return backend.reading(did, user, high, low, heartRate);
    }
}
