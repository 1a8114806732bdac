/*
 * Horizontal scroll view that reports every scroll position to a listener. Once 100 ms pass with
 * no further scroll change, it reports a stop with the final position.
 */
package solrorix.com.wifi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 可监听滑动和停止滑动的 HorizontalScrollView
 */
public class ObserveScrollView extends HorizontalScrollView {
    private onScrollChangeListener listener;
    private final Runnable stopCheck = new Runnable() {
        @Override
        public void run() {
            // The listener may have been removed while the check was pending, so it is checked
            // again here.
            if (listener != null) {
                listener.onScrollStop(getScrollX());
            }
        }
    };

    public ObserveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangeListener(onScrollChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrollChange(l);
        }
        // Each change cancels the pending stop check and schedules a new one. onScrollStop
        // therefore fires once per pause, 100 ms after the last movement, including at the end of
        // a fling.
        removeCallbacks(stopCheck);
        postDelayed(stopCheck, 100);
    }

    public interface onScrollChangeListener {
        void onScrollChange(int x);

        void onScrollStop(int x);
    }
}
