/*
 * Application subclass holding login and member state in static fields that screens read and write
 * directly, plus device-discovery UDP ports. At process start it makes sure a push token exists in
 * the "zzpush" preferences, then starts MyService.
 */
package solrorix.com.wifi.application;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.net.Socket;
import java.util.List;
import java.util.UUID;

import org.litepal.LitePalApplication;

import solrorix.com.wifi.ZZPush.MyService;
import solrorix.com.wifi.ZZPush.common.utils.ZZPushUtils;
import solrorix.com.wifi.bean.DataJavaBean;
import solrorix.com.wifi.bean.MemberJavaBean;
import solrorix.com.wifi.util.downLoad.AppUtil;

public class MyApplication extends LitePalApplication {
    public static String accountid = "";
    public static String accountPwd = "";
    public static String account = "";
    public static MemberJavaBean.Member member;
    /**
     * Current member's picture; AddMember sends it only when editing.
     */
    public static Bitmap bitmap;
    public static boolean isLogin = false;
    public static List<DataJavaBean.Data> dataList;
    public static NotificationManager mNoticeManager;
    public static Socket socketTCP;
    //设备发现的UDP端口
    public static String UDPPort = "9999";
    public static String UDPPort_RECEIVE = "9998";

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtil.sApp = this;
        //推送的token，只生成一次
        if (TextUtils.isEmpty(ZZPushUtils.getSharedString("token"))) {
            // A random UUID without hyphens is 32 hex characters; it is kept across launches
            // because it is written only when missing.
            ZZPushUtils.saveSharedString("token", UUID.randomUUID().toString().replace("-", ""));
        }
        startService(new Intent(this, MyService.class));
    }
}
