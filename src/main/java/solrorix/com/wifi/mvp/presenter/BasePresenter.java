/*
 * Keeps one view reference per presenter; getView returns null until attachView runs, and
 * isViewAttached checks for that.
 */
package solrorix.com.wifi.mvp.presenter;

public class BasePresenter<V extends BaseView> {
    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public boolean isViewAttached() {
        return view != null;
    }

    public V getView() {
        return view;
    }
}
