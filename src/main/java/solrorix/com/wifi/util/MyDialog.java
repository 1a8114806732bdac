/*
 * Creates, shows and returns a no_title dialog holding only a ProgressBar. Outside touches do not
 * close it, but back still can, and the caller dismisses it.
 */
package solrorix.com.wifi.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import solrorix.com.wifi.hemadynamometer.R;

public class MyDialog {

    public static Dialog showProgress(Context context) {
        Dialog dialog = new Dialog(context, R.style.no_title);
        dialog.setContentView(new ProgressBar(context));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }
}
