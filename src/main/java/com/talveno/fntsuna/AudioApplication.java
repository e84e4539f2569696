/*
 * Initializes NetworkUtils with the application as the process starts, before any activity or
 * service is created.
 */
package com.talveno.fntsuna;

import android.app.Application;

/**
 * The app's Application: hands the application context to NetworkUtils.
 */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
    }
}
