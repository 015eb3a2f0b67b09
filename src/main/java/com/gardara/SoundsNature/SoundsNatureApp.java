/*
 * Stores the application Context in a static field in onCreate, so getContext returns null until
 * the Application has been created.
 */
package com.gardara.SoundsNature;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application Context for helpers that are called without one.
 */
public class SoundsNatureApp extends Application {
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
