package com.fendanor.ghostsoundsoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Static, context-free view of the device's network.
 */
public final class NetworkState {

    private NetworkState() {
    }

    /**
     * True when a network is connected.
     */
    public static boolean isConnected() {
        NetworkInfo info = manager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the connected network is Wi-Fi.
     */
    public static boolean isWifiConnected() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * True when the connected network is mobile data.
     */
    public static boolean isMobileConnected() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * True when a network is connected that isn't paid for by the byte.
     */
    public static boolean isUnmetered() {
        // A connection is required first, so having no network never counts as unmetered.
        return isConnected() && !manager().isActiveNetworkMetered();
    }

    private static boolean isConnected(int type) {
        NetworkInfo info = manager().getActiveNetworkInfo();
        // Only the active network counts: Wi-Fi that is up but not the active network gives false.
        return info != null && info.isConnected() && info.getType() == type;
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) AndromoApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True when downloads may run: a network is connected.
     */
    public static boolean isDownloadAllowed() {
        return isConnected();
    }

    /**
     * True when the cache directory can hold files.
     */
    public static boolean isStorageAvailable() {
        File directory = new File(AudioCacheMap.EMPTY.getDirectory());
        // mkdirs() also creates missing parents. Returns false when the path is an existing file
        // or cannot be created.
        return directory.isDirectory() || directory.mkdirs();
    }
}
