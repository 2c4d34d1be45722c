package com.galrara.ritmo957cubaton;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, read from the connectivity service of the running application.
 */
public final class NetworkState {
    private NetworkState() {
    }

    private static NetworkInfo activeNetwork() {
        // Reads the running application, so callers pass no Context.
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service is treated like no active network: not connected.
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo network = activeNetwork();
        // Mobile and other network types give false even when connected.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Whether the app's own storage, where the audio cache lives, can be read. */
    public static boolean isStorageReadable() {
        // Checks the app's files directory.
        return ActivityThread.currentApplication().getFilesDir().canRead();
    }
}
