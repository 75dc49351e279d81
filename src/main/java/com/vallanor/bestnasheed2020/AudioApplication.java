package com.vallanor.bestnasheed2020;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the parts that have none of their own: the cache directory
 * and the connectivity check.
 */
public class AudioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
