/*
 * List row that scrolls sideways to reveal a menu placed after the content, and snaps fully open
 * or fully closed when the finger lifts.
 */
package solrorix.com.wifi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * 列表项：左滑露出删除按钮。唯一的子布局里第一个是内容（与本控件等宽），其后是菜单。
 */
public class SwipeMenuLayout extends HorizontalScrollView {

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = ((ViewGroup) getChildAt(0)).getChildAt(0);
        // Sets the content to this view's own width on every measure pass, so the menu starts off
        // screen. This requires the single child to be a ViewGroup that has at least one child.
        content.getLayoutParams().width = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            int menuWidth = getChildAt(0).getWidth() - getWidth();
            // The menu width is how far the child extends beyond the visible area, and the row
            // snaps open past halfway. With a 200 px menu, a release at 120 opens it and a release
            // at 80 closes it.
            smoothScrollTo(getScrollX() > menuWidth / 2 ? menuWidth : 0, 0);
        }
        return handled;
    }

    public void quickClose() {
        // Closes at once, with no animation.
        scrollTo(0, 0);
    }
}
