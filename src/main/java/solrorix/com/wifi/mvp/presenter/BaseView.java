/*
 * Contract every MVP view meets: show a ready-made message string as a toast.
 */
package solrorix.com.wifi.mvp.presenter;

public interface BaseView {
    void showToast(String msg);
}
