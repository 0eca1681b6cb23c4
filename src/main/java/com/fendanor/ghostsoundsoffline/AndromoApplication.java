package com.fendanor.ghostsoundsoffline;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. It keeps the application context for the static helpers that are called
 * without one (NetworkState, AudioCacheMap.getDirectory).
 */
public class AndromoApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set once here. getContext returns null if it is called before the Application has been
        // created.
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
