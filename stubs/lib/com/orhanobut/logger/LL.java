/*
 * Stand-in for the app's logging helper LL (not served by a reachable registry): hands on to the
 * served com.orhanobut:logger, printing to android's Log.
 */
package com.orhanobut.logger;

import org.json.JSONObject;

public class LL {
    static {
        Logger.addLogAdapter(new AndroidLogAdapter());
    }

    public static void e(String message) {
        Logger.e(String.valueOf(message));
    }

    public static void json(String json) {
        Logger.json(json);
    }

    public static void json(JSONObject json) {
        Logger.json(json.toString());
    }
}
