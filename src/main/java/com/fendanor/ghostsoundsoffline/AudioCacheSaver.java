package com.fendanor.ghostsoundsoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's private
 * storage and reports SAVED or ERROR, echoing FILENAME. Started with startForegroundService, so it
 * goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String FILENAME_EXTRA = "com.fendanor.ghostsoundsoffline.extra.FILENAME";
    private static final String BROADCAST = "com.fendanor.ghostsoundsoffline.AudioCacheSaver.broadcast.";
    /**
     * Differs from AudioCacheUpdater's 2, so both services can be in the foreground at once.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification the saver and the updater show while in the foreground, on
     * AudioCacheService's channel.
     */
    static Notification foregroundNotification(Context context) {
        // The "audio_cache" channel is created by AudioCacheService, not here.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setShowWhen(false).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs here, on the main thread, before the intent is queued, because a
        // service started with startForegroundService must go to the foreground promptly.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME_EXTRA);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays when no map is registered under the name or the write throws.
        String result = "ERROR";

        if (map != null) {
            // MODE_PRIVATE replaces the whole file with the map's current entries.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
                result = "SAVED";
            } catch (IOException ex) {
            }
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
