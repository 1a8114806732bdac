/*
 * Callback for a request: successful receives the typed result, failure an error message.
 */
package solrorix.com.wifi.util.network;

public interface NetCallBack<T> {
	void successful(T object);
	void failure(String error);
}
