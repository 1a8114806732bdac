/*
 * Stand-in for LitePal's LitePalApplication (the LitePal ORM is not served by a reachable
 * registry): an Application that keeps its context for the database and for the app.
 */
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }
}
