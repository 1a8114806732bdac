/*
 * Title bar that inflates its own layout and exposes the title text and a close area; a click on
 * the close area is passed to an OnLeftClickListener if one is set.
 */
package solrorix.com.wifi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solrorix.com.wifi.hemadynamometer.R;

public class SearchTitle extends RelativeLayout {

    public RelativeLayout rl_close;
    public TextView tv_title;
    public OnLeftClickListener onLeftClickListener;

    public SearchTitle(Context context) {
        super(context);
        initView(context);
    }

    public SearchTitle(Context context, AttributeSet attri) {
        super(context, attri);
        initView(context);
    }

    public SearchTitle(Context context, AttributeSet attri, int defStyleAttr) {
        super(context, attri, defStyleAttr);
        initView(context);
    }

    /**
     * With attachToRoot true the layout's views become children of this view, and v is this view
     * itself. Every constructor calls this, so both fields are set once construction ends.
     */
    private void initView(Context context) {
        View v = LayoutInflater.from(context).inflate(
                R.layout.title_bar_search, this, true);
        tv_title = (TextView) v
                .findViewById(R.id.tv_title);
        rl_close = (RelativeLayout) v.findViewById(R.id.rl_close);
        rl_close.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it may be set or replaced at any point;
                // with none set, the click does nothing.
                if (onLeftClickListener != null) {
                    onLeftClickListener.OnLeftClck();
                }
            }
        });
    }

    public void setOnLeftClick(OnLeftClickListener onLeftClckListener) {
        this.onLeftClickListener = onLeftClckListener;
    }


    public interface OnLeftClickListener {
        public void OnLeftClck();
    }


}
