/*
 * Runs on the IntentService worker thread, one intent at a time. The broadcast is sent whatever
 * the outcome, so a listener always hears back for each requested file.
 */
package com.fendanor.ghostsoundsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file (FILENAME) from the app's private storage into a new AudioCacheMap,
 * registers it with AudioCacheService under that name and reports LOADED, FILE_NOT_FOUND or ERROR,
 * echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String FILENAME_EXTRA = "com.fendanor.ghostsoundsoffline.extra.FILENAME";
    private static final String BROADCAST = "com.fendanor.ghostsoundsoffline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME_EXTRA);
        String result = "LOADED";

        try (InputStream in = openFileInput(filename)) {
            // The map is built with no CacheMapListener.
            AudioCacheMap map = new AudioCacheMap(null);
            map.readFrom(in);
            // Only a map that was read to the end is registered. A read that throws leaves the
            // service's registration for this name untouched.
            AudioCacheService.setCacheMap(filename, map);
        } catch (FileNotFoundException ex) {
            // This catch must come before the IOException one because FileNotFoundException is a
            // subclass of it.
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException ex) {
            result = "ERROR";
        }

        // The result becomes the action suffix, for example BROADCAST + "ERROR".
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, filename);
        // This flag is false when the request did not carry it.
        broadcast.putExtra(AudioCacheService.MERGE_AND_DELETE_EXTRA,
                intent.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE_EXTRA, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
