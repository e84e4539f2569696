/*
 * Answers whether a connected network is active, using an application Context stored once by init;
 * every check made before init returns false.
 */
package com.talveno.fntsuna;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for code that has no Context at hand; the application hands its context over
 * when the app starts.
 */
final class NetworkUtils {

    private static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        // Keeping the application context rather than the given one ties the static field to the
        // process, not to an activity.
        appContext = context.getApplicationContext();
    }

    static boolean isAvailable() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
