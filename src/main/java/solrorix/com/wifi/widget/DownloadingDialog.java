/*
 * Dialog that the user cannot cancel, built in code rather than from a layout. It shows download
 * progress as a horizontal bar and a percent label, and setProgress updates both.
 */
package solrorix.com.wifi.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import solrorix.com.wifi.hemadynamometer.R;

/**
 * 下载新版本的进度对话框
 */
public class DownloadingDialog extends Dialog {
    private final ProgressBar progressBar;
    private final TextView percent;

    public DownloadingDialog(Context context) {
        super(context, R.style.no_title);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The padding and the 600 bar width are raw pixels, not dp.
        layout.setPadding(40, 40, 40, 40);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        percent = new TextView(context);
        percent.setText("0%");
        layout.addView(progressBar, new LinearLayout.LayoutParams(600, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(percent);
        setContentView(layout);
        setCancelable(false);
    }

    public void setProgress(long progress, long total) {
        // Expects a positive total. The product is computed as a long before the division, so
        // large files do not overflow: 30,000,000 of 60,000,000 bytes gives 50. The value stays
        // within 0 to 100 as long as progress does not exceed total.
        int value = (int) (progress * 100 / total);
        progressBar.setProgress(value);
        percent.setText(value + "%");
    }
}
