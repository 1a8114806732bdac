/*
 * Stand-in for the SMS verification SDK's EventHandler (a plain stand-in: no SMS service can be
 * had here): what the SDK reports its events to.
 */
package cn.smssdk;

public class EventHandler {
    public void afterEvent(int event, int result, Object data) {
    }
}
