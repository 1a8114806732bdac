/*
 * Declares a callback through which a list view is refreshed with an arbitrary object.
 */
package solrorix.com.wifi.ZZPush.common.callback;

public interface ListViewCallBack {
    void updateListView(Object object);
}
