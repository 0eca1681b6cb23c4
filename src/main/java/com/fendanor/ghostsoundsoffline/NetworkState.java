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
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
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
        return directory.isDirectory() || directory.mkdirs();
    }
}
