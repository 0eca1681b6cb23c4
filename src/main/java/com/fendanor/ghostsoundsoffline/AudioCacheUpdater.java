package com.fendanor.ghostsoundsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download (KEY, PATH) in a cache index file that is not the current one
 * (AUDIO_CACHE_FILENAME): takes that file's registered map, or loads it, marks the entry pinned
 * and DOWNLOADED with the downloaded file, saves the file and reports SAVED {KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT} or ERROR {KEY}. Started with startForegroundService, so it goes to the
 * foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String KEY_EXTRA = "com.fendanor.ghostsoundsoffline.extra.KEY";
    private static final String PATH_EXTRA = "com.fendanor.ghostsoundsoffline.extra.PATH";
    private static final String BROADCAST = "com.fendanor.ghostsoundsoffline.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Differs from AudioCacheSaver's 1, so both can be in the foreground at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA);
        String key = intent.getStringExtra(KEY_EXTRA);
        String path = intent.getStringExtra(PATH_EXTRA);
        // The broadcast starts as ERROR; it becomes SAVED only after the file is written, and KEY
        // is sent either way.
        Intent broadcast = new Intent(BROADCAST + "ERROR");

        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);

            // When the file's map is not registered, it is read from the file and registered, so
            // later saves use the same map.
            if (map == null) {
                map = new AudioCacheMap(null);

                try (InputStream in = openFileInput(filename)) {
                    map.readFrom(in);
                } catch (FileNotFoundException ex) {
                    // Not saved yet: the download is its first entry.
                }

                // The map is registered only if reading succeeded; a read that throws skips it and
                // reports ERROR.
                AudioCacheService.setCacheMap(filename, map);
            }

            // Only the last segment of path is kept; the file is expected in the map's directory.
            // A different earlier file name for the key has its file deleted.
            map.setFileName(key, new File(path).getName());
            map.setItemPinned(key, true);
            // Each of these three calls does nothing when the value is already set.
            map.setItemState(key, CacheItem.CacheState.DOWNLOADED);

            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
            }

            broadcast.setAction(BROADCAST + "SAVED");
            broadcast.putExtra(PATH_EXTRA, path);
            broadcast.putExtra(AudioCacheService.AUTOPLAY_EXTRA,
                    intent.getBooleanExtra(AudioCacheService.AUTOPLAY_EXTRA, false));
            broadcast.putExtra(AudioCacheService.AUTOPLAY_INTENT_EXTRA,
                    (Parcelable) intent.getParcelableExtra(AudioCacheService.AUTOPLAY_INTENT_EXTRA));
        } catch (IOException | IllegalArgumentException ex) {
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(KEY_EXTRA, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
