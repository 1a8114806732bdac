/*
 * Holds shared configuration, here a factory for an IntentFilter that matches three custom
 * broadcast action strings.
 */
package solrorix.com.wifi.confing;

import android.content.IntentFilter;

public class Constant {

    /**
     * Home 接收的广播：推送消息、点击通知、图表点选的数据
     */
    public static IntentFilter getfilter() {
        // A new filter is built on every call, so one caller adding actions does not affect
        // another.
        IntentFilter filter = new IntentFilter();
        filter.addAction("zzpush_send");
        filter.addAction("zzpush_click");
        filter.addAction("show_data");
        return filter;
    }
}
