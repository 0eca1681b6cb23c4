/*
 * Runs each request on the IntentService's worker thread, one at a time. It reads the item, its
 * asset folder and the ringtone type from extras, then copies the file, registers it and sets it
 * as the default, in that order, because each step needs the result of the one before. Any
 * IOException or RuntimeException on the way ends in the ERROR broadcast and a failure toast
 * instead of the success path.
 */
package com.fendanor.ghostsoundsoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a sound the phone's ringtone, notification sound or alarm sound: copies it to the
 * public folder of its kind, adds it to the media store and sets it as the default. Tells the user
 * how it went, and broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of both the extra keys this service reads and the broadcast actions it sends.
     */
    private static final String PREFIX = "com.fendanor.ghostsoundsoffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When the extra is absent, TYPE_RINGTONE is used. The word for the kind picks the
        // notification or alarm string for those two types and the ringtone string for any other
        // value.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String kind = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        try {
            File file = copyToStorage(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "RINGTONE_SET")
                    .addCategory(Intent.CATEGORY_DEFAULT));
            toast(getString(R.string.sound_set, item.title, kind));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "ERROR")
                    .addCategory(Intent.CATEGORY_DEFAULT));
            toast(getString(R.string.unable_to_set_sound, kind));
        }
    }

    private File copyToStorage(AudioItem item, String folder, int type) throws IOException {
        // Chosen the same way as the kind in onHandleIntent, so the folder matches the message
        // shown.
        File directory = Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                        : Environment.DIRECTORY_RINGTONES);
        // mkdirs is only tried when the path is not already a directory; if it fails, the copy
        // never starts.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Can't make " + directory);
        }
        // The file is named after the uri's last path segment, so "sounds/boo.mp3" becomes
        // "boo.mp3". A file of that name already there is overwritten.
        File file = new File(directory, item.uri.substring(item.uri.lastIndexOf('/') + 1));
        // Only used for assets, and joined to the folder the same way readPlaylistFile does.
        // Remote items are opened from their full uri instead.
        String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
        try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // Any earlier row for the same path is removed first, so setting the same sound again does
        // not leave two media entries for one file.
        resolver.delete(table, MediaStore.MediaColumns.DATA + " = ?", new String[]{path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed from the file extension alone; the value is null when the extension is not
        // recognised.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = resolver.insert(table, values);
        // A refused insert returns null and is turned into an IOException, so onHandleIntent
        // reports it like a failed copy.
        if (uri == null) {
            throw new IOException("The media store refused " + path);
        }
        return uri;
    }

    private void toast(final String message) {
        // Toast needs a thread with a Looper, and this runs on the IntentService worker, so the
        // message is posted to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
