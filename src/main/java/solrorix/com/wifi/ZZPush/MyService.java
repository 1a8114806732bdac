/*
 * Background service that keeps a TCP connection to a push server and turns pushed messages into
 * notifications. Each connection attempt runs a Push task on a network thread: it opens the
 * socket, starts a heartbeat thread that writes a token-bearing JSON every ten seconds, and reads
 * back-to-back JSON messages, notifying for push_send and acknowledging it by id. The ticket
 * counter ties each reader and heartbeat loop to one connection generation. Network changes,
 * rebuilds and onDestroy raise it, so older loops stop and their later failures trigger no
 * rebuild. A connectivity receiver registered in onCreate starts a rebuild whenever a network
 * becomes available.
 */
package solrorix.com.wifi.ZZPush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.apkfuns.logutils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.orhanobut.logger.LL;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import solrorix.com.wifi.ZZPush.bean.MsgBean;
import solrorix.com.wifi.ZZPush.common.thread.ThreadTask;
import solrorix.com.wifi.ZZPush.common.utils.ZZPushUtils;
import solrorix.com.wifi.application.MyApplication;
import solrorix.com.wifi.hemadynamometer.R;
import solrorix.com.wifi.util.Tools;

public class MyService extends Service {


    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private NetworkInfoReceiver mReceiver;
    /**
     * Read from shared storage at the start of each Push run and sent in every heartbeat of that
     * run.
     */
    private String strToken;
    /**
     * App label, used as the notification title.
     */
    private String mstrAppName;
    /**
     * Connection generation: loops capture it when they start and keep running only while it is
     * unchanged; volatile so increments made on other threads are seen by the loops.
     */
    private volatile int ticket;

    @Override
    public IBinder onBind(Intent intent) {

        // Binding is unsupported; the service is only started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        //注册网络监听
        mReceiver = new NetworkInfoReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current state at
        // once; with a network up, that starts the first connection, since onCreate and
        // onStartCommand never call reCreateSocket themselves.
        registerReceiver(mReceiver, intentFilter);

        // Stored on the application so NotificationBroadcastReceiver can clear all notifications.
        MyApplication.mNoticeManager = (NotificationManager) getSystemService(Context
                .NOTIFICATION_SERVICE);
        PackageManager pm = getPackageManager();
        mstrAppName = getApplicationInfo().loadLabel(pm).toString();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }


    /***
     * 此方法需要子线程调用
     * 确保只有单个线程同时调用此方法执行socket建立操作
     */
    private synchronized void reCreateSocket() {

        LogUtils.e("正在开启Socket");
        // When offline nothing is scheduled and ticket stays the same; the next connectivity
        // broadcast tries again.
        if (!ZZPushUtils.isOnline()) {
            LogUtils.e("创建Sokcet失败，当前无网络");
        } else {
            //建立Socket连接前先确保旧的Socket已经关闭，避免中间状态无网络导致连接已断开而没有关闭Socket
            if (MyApplication.socketTCP != null) {
                try {
                    MyApplication.socketTCP.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Nulling the shared socket also ends the old reader and heartbeat loops, whose
            // conditions test it.
            MyApplication.socketTCP = null;
            // New generation: pending failures from old loops no longer match in
            // reCreateSocket(int).
            ticket++;
            // Returns before the socket is open; Push connects on the network thread pool at
            // maximum priority.
            ThreadTask.getInstance().executorNetThread(new Push(), Thread.MAX_PRIORITY);
        }
    }

    /**
     * 只有连接仍是当前连接(ticket未变)时才重建,避免同一次断开被重建两次、或服务停止后再重建
     */
    private synchronized void reCreateSocket(int fromTicket) {

        // For example, a heartbeat started at ticket 5 fails after the receiver has raised ticket
        // to 6: 5 differs from 6, so the same drop is not rebuilt twice. Both overloads lock the
        // service, so the check and the rebuild happen together.
        if (fromTicket == ticket) {
            reCreateSocket();
        }
    }

    /**
     * 停止服务
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        unregisterReceiver(mReceiver);
        // Stops both loops after their current step and makes any failure they report later skip
        // the rebuild.
        ticket++;
        if (MyApplication.socketTCP != null) {
            try {
                MyApplication.socketTCP.close();
                // Cleared only if close succeeded.
                MyApplication.socketTCP = null;
            } catch (IOException ignore) {
                LogUtils.e(ignore.getMessage());
            }
        }
    }

    /**
     * 监听网络变化，网络可用时重建Socket
     */
    public class NetworkInfoReceiver extends BroadcastReceiver {

        private ConnectivityManager mConnectivityManager;
        private NetworkInfo netInfo;

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                mConnectivityManager = (ConnectivityManager) context.getSystemService(Context
                        .CONNECTIVITY_SERVICE);
                netInfo = mConnectivityManager.getActiveNetworkInfo();

                // Each broadcast starts a new generation; with a network it also reconnects, which
                // raises ticket again, so for example 3 becomes 4 here and 5 in reCreateSocket.
                if (netInfo != null && netInfo.isAvailable()) {
                    ticket++;
                    reCreateSocket();
                } else {
                    // Without a network only the generation moves on, so the current loops stop
                    // and do not ask for a rebuild.
                    ticket++;
                }
            }
        }
    }

    private class Push implements Runnable {

        @Override
        public void run() {

            // Captured before connecting, so a change in ticket during the connect ends the read
            // loop straight away.
            int currentTicket = ticket;
            strToken = ZZPushUtils.getSharedString("token");
            try {
                // Blocking connect on this network thread; a failure goes to the IOException
                // handler at the end.
                MyApplication.socketTCP = new Socket("push.example", 65000);
                //消息之间没有分隔符,一条消息可能跨多次读取:每次读取一个完整的JSON
                JsonReader reader = new JsonReader(new InputStreamReader(MyApplication.socketTCP
                        .getInputStream(), "UTF-8"));
                // Lenient mode lets the reader accept several top-level JSON values in a row on
                // one stream.
                reader.setLenient(true);
                //开启独立线程，用于发送心跳
                ThreadTask.getInstance().executorNetThread(new Runnable() {
                    @Override
                    public void run() {

                        // The heartbeat's own generation; it starts after the socket is set, so it
                        // matches currentTicket unless ticket changed in between.
                        int num = ticket;
                        Socket socket;
                        try {
                            // Re-reads the shared socket on every pass, so nulling it or changing
                            // ticket ends the heartbeat.
                            while ((socket = MyApplication.socketTCP) != null && num == ticket) {
                                OutputStream outputStream = socket.getOutputStream();
                                // For token abc this writes
                                // {"action":"push_heart","params":{"token":"abc"}}.
                                outputStream.write(("{\"action\":\"push_heart\",\"params\":{" +
                                        "\"token\":\"" + strToken + "\"}}").getBytes());

                                Log.i("huang-MyService", "心跳包token:" + strToken);
                                // Ten-second interval; a change in ticket is noticed only after
                                // the sleep.
                                SystemClock.sleep(10 * 1000);
                            }
                        } catch (IOException e) {
                            LogUtils.e("Socket error " + e);
                            // A write failure leads to a rebuild only while this heartbeat's
                            // generation is still current.
                            reCreateSocket(num);
                        }

                    }
                }, Thread.MAX_PRIORITY);

                //循环监听消息，收到实时数据后发送通知
                while (MyApplication.socketTCP != null && currentTicket == ticket) {
                    // peek blocks until data arrives; END_DOCUMENT means the server closed the
                    // stream, and an EOFException is an IOException, so it takes the rebuild path
                    // below.
                    if (reader.peek() == JsonToken.END_DOCUMENT) {
                        throw new EOFException("push server closed the connection");
                    }
                    // Reads exactly one complete JSON value, waiting for more bytes when a message
                    // spans several reads, and turns it back into a string.
                    String receiver = new Gson().getAdapter(JsonElement.class).read(reader).toString();
                    LogUtils.i("receiver===" + receiver);
                    MsgBean.ParamsBean paramsBean = null;
                    // Matches push_send anywhere in the message text.
                    if (receiver.contains("push_send")) {
                        try {
                            MsgBean msgBean = new Gson().fromJson(receiver, MsgBean.class);
                            // Only the first params entry is handled; an empty list throws an
                            // IndexOutOfBoundsException, which the RuntimeException handler below
                            // catches.
                            paramsBean = msgBean.getParams().get(0);
                            sendNotify(paramsBean);
                            if (paramsBean != null) {
                                OutputStream outputStream = MyApplication.socketTCP
                                        .getOutputStream();
                                // Acknowledgement sent after the notification; id 42 gives
                                // {"action":"push_send","params":{"id":"42"}}.
                                outputStream.write(("{\"action\":\"push_send\"," +
                                        "\"params\":{\"id\":\"" + paramsBean.getId
                                        () + "\"}}").getBytes());
                            }
                        } catch (RuntimeException e) {
                            // A malformed message is logged and skipped, and the connection stays
                            // open.
                            LogUtils.e("push_send error " + e);
                        }
                    }
                }

            } catch (IOException e) {
                LL.e("Socket error " + e);
                // Rebuilds only if a network is up, the ping succeeds and this generation is still
                // current; otherwise the next connectivity broadcast reconnects.
                if (Tools.isNetworkAvailable(getBaseContext()) && Tools.ping()) {
                    reCreateSocket(currentTicket);
                }

            }
        }
    }

    /**
     * 实现实时消息推送
     */
    private void sendNotify(MsgBean.ParamsBean paramsBean) {

        //消息内容需要去掉前两个和最后一个字符
        String alert = paramsBean.getAlert().substring(2, paramsBean.getAlert().length() - 1);
        // The alert must have at least three characters; a shorter one throws
        // StringIndexOutOfBoundsException, which the Push loop's RuntimeException handler catches.
        String dataid = paramsBean.getDataid();

        Intent intentClick = new Intent(this,
                NotificationBroadcastReceiver.class);
        // The receiver reads zzpush_data_id from this intent when the notification is clicked.
        intentClick.putExtra("zzpush_data", alert);
        intentClick.putExtra("zzpush_data_id", dataid);
        intentClick.setAction("notification_clicked");
        intentClick.putExtra(NotificationBroadcastReceiver.TYPE, android.R.attr.type);
        // The message id is the request code and FLAG_ONE_SHOT makes it single-use; click and
        // cancel share the id but differ in action, so they stay separate PendingIntents.
        PendingIntent pendingIntentClick = PendingIntent.getBroadcast(this, paramsBean.getId(), intentClick,
                PendingIntent.FLAG_ONE_SHOT);

        Intent intentCancel = new Intent(this, NotificationBroadcastReceiver.class);
        intentCancel.setAction("notification_cancelled");
        intentCancel.putExtra(NotificationBroadcastReceiver.TYPE, android.R.attr.type);
        PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(this, paramsBean.getId(), intentCancel,
                PendingIntent.FLAG_ONE_SHOT);

        //铃声的url访问路径
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        //设置icon,标题、内容等信息
        Notification.Builder mBuilder = new Notification.Builder(getBaseContext())
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ioc_512)
                .setContentTitle(mstrAppName)
                .setTicker(alert)
                .setContentText(alert)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntentClick)
                .setDeleteIntent(pendingIntentCancel);
        // Also broadcasts zzpush_send with the same text and data id to any listener in the app.
        Intent intent = new Intent();
        intent.setAction("zzpush_send");
        Bundle bundle = new Bundle();
        bundle.putString("zzpush_data", alert);
        bundle.putString("zzpush_data_id", dataid);
        intent.putExtras(bundle);
        sendBroadcast(intent);
        MyApplication.mNoticeManager = (NotificationManager) getSystemService(Context
                .NOTIFICATION_SERVICE);
        Notification notification = new Notification.BigTextStyle(mBuilder).bigText(alert)
                .build();
        // The notification id is the message id, so pushing the same id again replaces the earlier
        // notification.
        MyApplication.mNoticeManager.notify(paramsBean.getId(), notification);
    }
}
