/*
 * Handles the click and delete broadcasts attached to push notifications. A TYPE extra, when
 * present, names a notification id to cancel. A click also clears every notification through the
 * shared manager, opens Home in a new task and passes the pushed data id to Home.getLastData; a
 * cancel only logs.
 */
package solrorix.com.wifi.ZZPush;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.orhanobut.logger.LL;

import solrorix.com.wifi.activity.Home;
import solrorix.com.wifi.application.MyApplication;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    public static final String TYPE = "type";

    /**
     * 接收广播并启动相应的Activity
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // -1 is the default when no TYPE extra is present, and then nothing is cancelled here.
        int type = intent.getIntExtra(TYPE, -1);
        if (type != -1) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(type);
        }
        //点击事件处理
        if (action.equals("notification_clicked")) {
            LL.e("点击事件");
            Intent isAliveIntent = new Intent();
            isAliveIntent.setClassName("solrorix.com.wifi.hemadynamometer", Home.class.getSimpleName());
            // 检测Home能否被解析，结果未使用
            if (isAliveIntent.resolveActivity(context.getPackageManager()) == null) {

            }
            //通知栏信息处理
            if (MyApplication.mNoticeManager != null) {
                // MyService sets this in its onCreate; until then it is null and this step is
                // skipped.
                MyApplication.mNoticeManager.cancelAll();
            }

            Intent i = new Intent(context, Home.class);
            // NEW_TASK is required because a receiver's context is not an Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            String dataid = intent.getStringExtra("zzpush_data_id");
            Home.getLastData(dataid);
        }
        //取消事件处理
        if (action.equals("notification_cancelled")) {
            LL.e("点击事件");
        }
    }
}
