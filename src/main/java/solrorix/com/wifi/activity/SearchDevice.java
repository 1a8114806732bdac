/*
 * Runs the device-discovery screen. On each resume it starts a smart-connection broadcast of the
 * Wi-Fi name and password through the native IoT manager. Every 3 s it also sends a fixed UDP
 * query to the subnet broadcast address and briefly waits for a reply. A reply puts a device id
 * and password into device_list, stops the timer and posts to the handler, which asks the server
 * which ids the account already owns, marks them and opens SelectDevice. Network threads hand
 * server replies to the main thread through the static RECODE string followed by a handler
 * message, so each write must come before its message; with nothing found after 90 s the screen
 * closes.
 */
package solrorix.com.wifi.activity;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.orhanobut.logger.LL;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mediatek.android.IoTManager.IoTManagerNative;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solrorix.com.wifi.ZZPush.common.thread.ThreadTask;
import solrorix.com.wifi.application.MyApplication;
import solrorix.com.wifi.bean.DeviceInfo;
import solrorix.com.wifi.bean.HttpDeviceBean;
import solrorix.com.wifi.hemadynamometer.R;
import solrorix.com.wifi.util.ScreenSwitch;
import solrorix.com.wifi.util.ServerHttp;
import solrorix.com.wifi.util.Tools;

public class SearchDevice extends BaseActivity implements View.OnClickListener {
    private RelativeLayout iv_back;
    private IoTManagerNative IoTManager;
    private SearchDevice context;
    private Button bt_cancel;
    /**
     * Auth-mode codes passed to StartSmartConnection; searchDevice picks one from the capabilities
     * of the scanned access point.
     */
    private byte AuthModeOpen = (byte) 0;
    private byte AuthModeShared = (byte) 1;
    private byte AuthModeAutoSwitch = (byte) 2;
    private byte AuthModeWPA = (byte) 3;
    private byte AuthModeWPAPSK = (byte) 4;
    private byte AuthModeWPANone = (byte) 5;
    private byte AuthModeWPA2 = (byte) 6;
    private byte AuthModeWPA2PSK = (byte) 7;
    private byte AuthModeWPA1WPA2 = (byte) 8;
    private byte AuthModeWPA1PSKWPA2PSK = (byte) 9;
    /**
     * Stays at its default 0 when the SSID is absent from the scan results.
     */
    private byte mAuthMode;
    private String Tag = "huang-SearchDevice";
    private String mConnectedSsid;
    private String password;
    /**
     * Last server reply, written by a network thread just before it posts a message code and read
     * by the handler on the main thread; the literal "Exception" is treated as no network.
     */
    private static String RECODE;
    /**
     * Filled from UDP replies in Client1 or from the server lookup behind code 68, then passed to
     * SelectDevice; Client1 empties it on every packet it receives.
     */
    private ArrayList<DeviceInfo> device_list = new ArrayList<DeviceInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_searchdevie);
        initViews();
        initEvents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen restarts the smart connection and
        // UDP polling with a new native manager.
        searchDevice();
    }

    @Override
    protected void onDestroy() {
        // Stops the native broadcast and the UDP timer and clears pending handler work, so no
        // message reaches a destroyed activity.
        super.onDestroy();
        IoTManager.StopSmartConnection();
        stopSearchTimer();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs on the main thread and dispatches on message codes: 17 after a UDP find, 34 on timeout,
     * 51 with the get_did reply and 68 with the read_ssidpassword_did reply.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 17:
                    getDid();
                    break;
                case 34:
                    // 搜到0个设备
                    context.show(context,R.string.search_fail);
                    finish();
                    break;
                case 51:
                    //获取id
                    if (RECODE.equals("Exception")) {
                        context.show(context,R.string.no_network);
                        return;
                    }
                    // Code "0" means success, and params lists the dids already bound to this
                    // account; each matching entry in device_list is flagged with setBand(true).
                    // For example, if the account holds A and B and the list has B and C, only B
                    // is flagged.
                    if (Tools.getErrorCode(RECODE).equals("0")) {
                        try {
                            JSONObject jsonObject = new JSONObject(RECODE);
                            JSONArray params = jsonObject.getJSONArray("params");
                            if (params.length()>0){
                                for (int i = 0; i <params.length(); i++) {
                                    JSONObject object = params.getJSONObject(i);
                                    String did = object.getString("did");
                                    for (int j = 0; j < device_list.size(); j++) {
                                        if (device_list.get(j).getDid().equals(did)){//设备有归属
                                            device_list.get(j).setBand(true);
                                        }
                                    }
                                }
                            }
                            for (DeviceInfo info:device_list) {
                                Log.e(Tag,"did=="+info.getDid());
                                Log.e(Tag,"password==="+info.getPassword());
                            }
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("device_list",device_list);
                            ScreenSwitch.switchActivity(context,SelectDevice.class,bundle);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else {
                        context.show(context,R.string.else_err);
                    }
                    break;
                case 68:
                    // Error codes "-3" and "-1" or a network exception end the lookup with a
                    // search-failure notice.
                    if (RECODE.equals("Exception")||Tools.getErrorCode(RECODE).equals("-3")||Tools.getErrorCode(RECODE).equals("-1")) {
                        //异常
                        context.show(context,R.string.search_fail);
                        return;
                    }
                    if (Tools.getErrorCode(RECODE).equals("0")) {
                        Gson gson = new Gson();
                        HttpDeviceBean bean = gson.fromJson(RECODE, HttpDeviceBean.class);
                        List<HttpDeviceBean.Did> list = bean.getParams();
                        // Each returned did becomes an entry with an empty password, then getDid
                        // runs the bound-check path (code 51) on the whole list.
                        if (list.size()>0){
                            for (HttpDeviceBean.Did did : list) {
                                DeviceInfo deviceInfo = new DeviceInfo(did.getDid(), "",false);
                                device_list.add(deviceInfo);
                                }
                            getDid();//跳到选择页面
                        }else {
                            context.show(context,R.string.search_fail);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private TimerTask mTask;
    private Timer mTimer;

    private void searchDevice() {
        // Requires the launching intent to carry "wifiname" and "password" extras; a missing
        // extras bundle throws here.
        mConnectedSsid = getIntent().getExtras().getString("wifiname");
        password = getIntent().getExtras().getString("password");
        WifiManager mWifiManager = (WifiManager) getBaseContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        IoTManager = new IoTManagerNative();
        List<ScanResult> ScanResultlist = mWifiManager.getScanResults();
        int len = ScanResultlist.size();
        int r = 0;
        // Takes the auth mode from a scan entry whose SSID matches. It checks WEP first, then the
        // PSK pair before single PSK, then EAP; e.g. "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]" contains
        // both PSK tokens and gives 9.
        for (r = 0; r < len; ++r) {
            ScanResult AccessPoint = ScanResultlist.get(r);
            if (AccessPoint.SSID.equals(mConnectedSsid)) {
                boolean WpaPsk = AccessPoint.capabilities.contains("WPA-PSK");
                boolean Wpa2Psk = AccessPoint.capabilities.contains("WPA2-PSK");
                boolean Wpa = AccessPoint.capabilities.contains("WPA-EAP");
                boolean Wpa2 = AccessPoint.capabilities.contains("WPA2-EAP");
                if (AccessPoint.capabilities.contains("WEP")) {
                    mAuthMode = AuthModeOpen;
                    break;
                } else {
                    if (WpaPsk && Wpa2Psk) {
                        mAuthMode = AuthModeWPA1PSKWPA2PSK;
                        break;
                    }
                    if (Wpa2Psk) {
                        mAuthMode = AuthModeWPA2PSK;
                        break;
                    }
                    if (WpaPsk) {
                        mAuthMode = AuthModeWPAPSK;
                        break;
                    }
                    if (Wpa && Wpa2) {
                        mAuthMode = AuthModeWPA1WPA2;
                        break;
                    } else {
                        if (Wpa2) {
                            mAuthMode = AuthModeWPA2;
                            break;
                        } else if (Wpa) {
                            mAuthMode = AuthModeWPA;
                            break;
                        }
                    }
                }
                // Reached only when no token matched, e.g. capabilities "[ESS]", so the network is
                // sent as open; the loop then continues and a later entry with the same SSID can
                // overwrite it.
                mAuthMode = AuthModeOpen;
            }
        }

        // Init must come before Start; the same native object is stopped in onDestroy, onClick and
        // the 90 s check.
        IoTManager.InitSmartConnection();
        Log.e(Tag, "mConnectedSsid==" + mConnectedSsid);
        int status = IoTManager.StartSmartConnection(mConnectedSsid, password, "FF:FF:FF:FF:FF:FF", mAuthMode);
        Log.e(Tag, "mAuthMode===" + mAuthMode);
        Log.e(Tag, "status===" + status);
        // UDP discovery runs alongside the smart connection until a device answers or the search
        // stops.
        startSearchTimer();

        // Gives up after 90 s only if nothing was found. Because searchDevice runs on every
        // onResume, each resume posts another such check; onDestroy removes them.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (device_list.size() == 0) {
                    IoTManager.StopSmartConnection();
                    handler.sendEmptyMessage(34);
                    stopSearchTimer();
                }
            }
        }, 90000);
    }

    private void startSearchTimer() {
        // A cancelled Timer cannot be scheduled again, so stopSearchTimer nulls both fields and
        // fresh ones are built here; the null checks below then always pass.
        stopSearchTimer();
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTask == null) {
            mTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Each tick builds a fresh query packet and starts a new thread, so a slow
                        // reply from one tick can overlap the next tick.
                        new Thread(new Client1(sendBytesData(),getlocalip(),MyApplication.UDPPort)).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        if (mTimer != null && mTask != null) {
            // First query after 1 s, then one every 3 s.
            mTimer.schedule(mTask, 1000, 3000);
        }
    }

    /**
     * Does nothing once both fields are null, which is why onDestroy, onClick, the timeout and
     * Client1 can all call it in any order.
     */
    private void stopSearchTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    /**
     * Builds the lookup key for HttpFindDevice from a fixed prefix, then the SSID, the password
     * and the BSSID of the current connection, all upper-cased.
     */
    private String getMyCheck() {
        String myCheck = mConnectedSsid + password + getBSSID();
        myCheck = "271103E9" + myCheck;
        return myCheck.toUpperCase();

    }

    private String getBSSID() {
        WifiManager wifiManager = (WifiManager) this.getBaseContext().getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String BSSID = wifiInfo.getBSSID();
        LL.e(BSSID);
        return BSSID;
    }
    private String getlocalip() {
        WifiManager wifiManager = (WifiManager) this.getBaseContext().getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        lock= wifiManager.createMulticastLock("UDPwifi"); 
        int ipAddress = wifiInfo.getIpAddress();
        Log.e("ip", "int ip "+ipAddress);
        if(ipAddress==0)return null;
        return ((ipAddress & 0xff)+ "."+ ((ipAddress >> 8) & 0xff)+ "."   
        + ((ipAddress >> 16) & 0xff)+ ".255");   
    }
    /**
     * Each byte is masked to 0–255 and written as two lowercase hex digits, padding one-digit
     * values with 0, e.g. -1 gives "ff" and 10 gives "0a"; null or empty input returns null.
     */
    public String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
    private WifiManager.MulticastLock lock;
    /**
     * Builds the 98-byte discovery query; all values are fixed, so every call returns identical
     * content.
     */
    public static byte[] sendBytesData(){//设备发现的udp字节数组
    byte[] bytes_0_3 ="e4da3b7fbbce2345d7772b0674a318d5".getBytes();
    byte[] bytes_sn = new byte[98];
    bytes_sn[0] = 102; 
    bytes_sn[1] = 115; 
    bytes_sn[2] = 114; 
    bytes_sn[3] = 107; 
    bytes_sn[4] = 01;
    bytes_sn[5] = 00;
    bytes_sn[6] = 98;
    bytes_sn[7] = 01; 
    bytes_sn[8] = 03; 
    bytes_sn[9] = (byte) 233;  
    bytes_sn[10] = 39;
    bytes_sn[11] = 17; 
    bytes_sn[12] = 00; 
    bytes_sn[13] = 00;
    bytes_sn[14] = 00;
    bytes_sn[15] = 00;
    bytes_sn[16] = 00;
    bytes_sn[17] = 00;
    bytes_sn[18] = 00;
    bytes_sn[19] = 00;
    // Zeroes bytes 20–83 as two 32-byte runs; a new array is already zero, so these stores leave
    // the content unchanged.
    for(int i= 20;i<52;i++){
        bytes_sn[i] = 00;
        bytes_sn[i+32] = 00;
    } 

    bytes_sn[84] = 00;
    bytes_sn[85] = 04;
    bytes_sn[86] = 00;
    bytes_sn[87] = 10;
    // Addition binds tighter than shift, so this reads as bytes_sn[86] << 34 << 16 << 12. Byte 86
    // is 0, so t is 0 and bytes 88–95 below all stay 0.
    int t = bytes_sn[86] << bytes_sn[87] + 24 << bytes_sn[84] + 16 << bytes_sn[85] + 8;
    System.out.println("查询状态t:"+t);
    bytes_sn[88] = (byte) ((t + 00) << 00); 
    bytes_sn[89] = (byte) (00 + t << 00);
    bytes_sn[90] = (byte) (00 + t << 00);
    bytes_sn[91] = (byte) (00 + t << 00); 
    bytes_sn[92] = (byte) (t ^ 00 << 00); 
    bytes_sn[93] = (byte) (t ^ 00 << 00); 
    bytes_sn[94] = (byte) (t ^ 00 << 00); 
    bytes_sn[95] = (byte) (t ^ 00 << 00); 
    byte yu = 00;
    // Checksum: bytes 0–94 are summed with byte wrap-around and stored in byte 96. The modulo 255
    // leaves any byte value in -128..127 unchanged, and byte 95 is not included.
    for (int q =0; q < 95; q++) {   
        yu = (byte) (bytes_sn[q] + yu);  
    } 
    System.out.println("yu:"+yu);
    bytes_sn[96] = (byte) (yu%255);
    System.out.println("bytes_data[96]:"+bytes_sn[96]);
    bytes_sn[97] = (byte) 238;
    return bytes_sn;
    }   
    /**
     * Server lookup by the key from getMyCheck: it posts action read_ssidpassword_did, stores the
     * corrected reply in RECODE and signals code 68. A failure is only logged, so no message
     * follows.
     */
    public class HttpFindDevice implements Runnable {
        private String mycheck;

        public HttpFindDevice(String mycheck) {
            this.mycheck = mycheck;
        }

        @Override
        public void run() {
            try {
                JSONObject json = new JSONObject();
                JSONObject params = new JSONObject();
                LL.e(mycheck.toUpperCase());
                params.accumulate("mycheck", mycheck);
                json.accumulate("params", params);
                json.accumulate("action", "read_ssidpassword_did");
                LL.e("send json===" + json);
                String result = ServerHttp.httpBind(json);
                RECODE = Tools.toCorrectJson(result);
                handler.sendEmptyMessage(68);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server, on the shared network executor, for the dids bound to
     * MyApplication.accountid; the reply goes through RECODE to code 51, which opens SelectDevice.
     */
    private void getDid() {
        ThreadTask.getInstance().executorNetThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    JSONObject param = new JSONObject();
                    param.accumulate("accountid", MyApplication.accountid);
                    json.accumulate("action", "get_did");
                    json.accumulate("params", param);
                    String result = ServerHttp.http(json);
                    RECODE = Tools.toCorrectJson(result);
                    handler.sendEmptyMessage(51);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, Thread.MAX_PRIORITY);
    }

    private ImageView iv_wait;
    private void initViews() {
        iv_back = (RelativeLayout) findViewById(R.id.iv_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getResources().getString(R.string.search_device));
        bt_cancel = (Button) findViewById(R.id.bt_cancel);
        iv_wait = (ImageView) findViewById(R.id.iv_wait);
        // The linear interpolator keeps the repeating rotation at a constant speed.
        Animation mAnimation = AnimationUtils.loadAnimation(this, R.anim.rotaterepeat);
        LinearInterpolator lir = new LinearInterpolator();
        mAnimation.setInterpolator(lir);
        iv_wait.setAnimation(mAnimation);
    }

    private void initEvents() {
        iv_back.setOnClickListener(context);
        bt_cancel.setOnClickListener(context);
    }

    /**
     * Both buttons stop the native broadcast and the UDP timer before leaving; back closes this
     * screen and cancel opens Setting.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                IoTManager.StopSmartConnection();
                stopSearchTimer();
                ScreenSwitch.finish(context);
                break;
            case R.id.bt_cancel:
                IoTManager.StopSmartConnection();
                stopSearchTimer();
                ScreenSwitch.switchActivity(context, Setting.class, null);
                break;
        }
    }
    /**
     * Sends one UDP datagram to the given address and port three times, 100 ms apart. It then
     * waits up to 1 s for a reply on the same socket and parses it into device_list.
     */
    public class Client1 implements Runnable
    { 
        private byte[] contents;
        private String Ip;
        private String Port;
        public Client1(byte[] contents,String Ip,String Port) {
            this.contents = contents; 
            this.Ip = Ip;
            this.Port = Port;
        } 
        public void run() 
        {    
            DatagramSocket socket = null;
            try { 
                    Log.e(Tag,"IP=="+Ip);
                    InetAddress serverAddr = InetAddress.getByName(Ip);
                    Log.e(Tag, "Client: Start connecting\n");                                           
                    socket = new DatagramSocket();
                    DatagramPacket packet = new DatagramPacket(contents,contents.length,
                                                     serverAddr, Integer.parseInt(Port)); 
                    socket.send(packet);
                    Thread.sleep(100);
                    socket.send(packet); 
                    Thread.sleep(100);
                    socket.send(packet);
                    Log.e(Tag,"Client: Succeed!\n");
                    byte[] recbuf = new byte[512];
                    // The address and port given to this receive packet filter nothing; receive
                    // overwrites them with the sender's.
                    DatagramPacket recpacket = new DatagramPacket(recbuf, recbuf.length,
                            serverAddr, Integer.parseInt(MyApplication.UDPPort_RECEIVE));
                    // A timeout throws SocketTimeoutException, which the catch below logs, so a
                    // tick with no reply just ends.
                    socket.setSoTimeout(1 * 1000);
                    socket.receive(recpacket);
                    Log.e("server", "Client:recive Succees!\n");  
                    // ISO-8859-1 maps each byte to one char, so string offsets match byte offsets;
                    // trim drops chars up to 0x20 at both ends, including zero padding.
                    String CodeString = new String(recpacket.getData(),  "ISO8859-1").trim();  
                    Log.e(Tag,"CodeString==="+CodeString);
                    Log.e(Tag,"CodeString byte==="+bytesToHexString(recpacket.getData()));
                    String did = "";
                    String password = "";
                    // Only the latest reply is kept, because the list is emptied for every
                    // received packet.
                    device_list.clear();
                    if (CodeString!=null){  
                        // The device id is chars 20–51 and the password chars 96–103. A reply
                        // shorter than 104 chars after trim makes substring throw, and the catch
                        // ends this tick with nothing added.
                        did = CodeString.substring(20, 52).trim();//设备id
                        Log.e(Tag,"CodeString   ==="+CodeString);
                        password = CodeString.substring(96,104).trim();//设备密码  8位
                        Log.e(Tag,"password   ==="+password);
                    }
                    if (!did.equals("")&&!password.equals("")) {
                        Log.e(Tag, "did===" + did + ",password===" + password);
                        DeviceInfo deviceInfo = new DeviceInfo(did, password,false);
                        // The list was emptied above, so this takes the else branch and adds the
                        // single entry.
                        if (device_list.size() > 0) {
                            for (DeviceInfo info : device_list) {
                                if (!info.getDid().equals(did)) {
                                    device_list.add(deviceInfo);
                                }
                            }
                        } else {
                            device_list.add(deviceInfo);
                        }

                    }
                    // Stops further queries and hands off to getDid through code 17.
                    if (device_list.size()>0){
                            stopSearchTimer();
                            handler.sendEmptyMessage(17);
                    }
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                // Closed on every path, also when receive times out.
                if (socket != null) {
                    socket.close();
                }
            }
        
        }
    } 
}
