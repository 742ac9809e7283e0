/*
 * Both checks look the manager up again on every call, so each answer reflects the network at the
 * moment it is asked.
 */
package com.daltavik.sholawatnabifulloffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * The device's connectivity, asked of the ConnectivityManager through the application context
 * that AudioCacheService hands in when it is created. Until then it reports offline.
 */
public final class NetworkStatus {
    private static Context appContext;

    private NetworkStatus() {
    }

    static void setContext(Context context) {
        // Keeping the application context rather than the caller's context means this static field
        // holds no activity or service alive.
        appContext = context.getApplicationContext();
    }

    public static boolean isOnline() {
        ConnectivityManager manager = getManager();
        // A missing manager and a missing active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    // Downloads start by themselves only on an unmetered connection, such as Wi-Fi
    public static boolean isAutoDownloadAllowed() {
        // The metered check runs only after isOnline is true, which needs a non-null manager, so
        // getManager never hands it null here.
        return isOnline() && !ConnectivityManagerCompat.isActiveNetworkMetered(getManager());
    }

    private static ConnectivityManager getManager() {
        return appContext != null ? (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }
}
