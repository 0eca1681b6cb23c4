/*
 * Keeps an in-memory audio cache map in step with separate loader, saver, updater and downloader
 * services. Requests go out to those services as intents, and their results come back as local
 * broadcasts. Four inner receivers turn those results into state changes and into this service's
 * own broadcasts. Maps are shared by cache filename through a static concurrent map, and
 * currentFilename selects the one in use. onCreate must run first, because it creates
 * broadcastManager and registers the receivers. onDestroy unregisters them, saves any unsaved
 * change and detaches the listeners.
 */
package com.fendanor.ghostsoundsoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheApi query forwards to cacheMap and falls back to an empty item, false or "" once
 * onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Assigned in onCreate; every broadcast helper below dereferences it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * hasUnsavedChanges compares these two. lastChangeMillis is stamped by itemStateListener and
     * by successful loads, and lastSaveMillis only when the saver confirms the file being saved.
     * Example: a change at 1500 and a save at 1200 mean a save is still owed.
     */
    private long lastChangeMillis, lastSaveMillis;
    /**
     * Keys whose downloads hold a foreground slot. Every removal resets the set to null once it is
     * empty, so each reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once by each startDownload call that gets past the pending check, and lowered by
     * releaseDownloadSlot, which clamps it at zero.
     */
    private int activeDownloadCount;
    /**
     * Empty means no cache file is selected yet; startSaver and setCacheMap ignore an empty name.
     */
    private String currentFilename = "";
    /**
     * Name of a load to start once the running save ends; it is cleared whenever that load starts
     * or completes.
     */
    private String pendingFilename = "";
    /**
     * Name of the load or save in flight; results for any other name are ignored. Both are null
     * until onCreate resets them to "".
     */
    private String loadingFilename, savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;



    /**
     * Handles the saver's replies only for savingFilename and republishes them as SAVED_ACTION,
     * CANCELLED_ACTION or ERROR_ACTION. Each outcome frees the save slot and then starts a load
     * that was waiting in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fendanor.ghostsoundsoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);

                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save advances lastSaveMillis. After a cancel or an error,
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSaveMillis = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction(SAVED_ACTION);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Freeing the slot lets startSaver accept this name again.
                    savingFilename = "";

                    // If loadCache skips because the same name is already loading, it does not
                    // clear pendingFilename itself, so the reset after it is still needed.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.fendanor.ghostsoundsoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.fendanor.ghostsoundsoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }

    }



    /**
     * Handles the loader's replies. Loads started by loadAndMerge carry MERGE_AND_DELETE_EXTRA and
     * bypass loadingFilename. Plain loads are applied only while their name is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fendanor.ghostsoundsoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);

                if (filename != null && filename.length() > 0) {
                    // Merge loads do not touch loadingFilename, because loadAndMerge starts the
                    // loader directly without claiming the slot.
                    if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)) {
                        if (mergeAndDelete(filename)) {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Passing true folds the map that was current until now into the map
                        // registered under this name.
                        selectCache(filename, true);

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    // Covers a load that finished after the user switched to another file: the
                    // result is not applied, but the slot is freed.
                    if (filename.equals(loadingFilename)) loadingFilename = "";
                }
            } else if ("com.fendanor.ghostsoundsoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.fendanor.ghostsoundsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);

                // In merge mode a missing file is recorded so that loadAndMerge never asks for it
                // again. In plain mode it is reported only for the load in flight.
                if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.fendanor.ghostsoundsoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);

                // Merge-mode errors are dropped without marking the file, so a later loadAndMerge
                // retries it.
                if (!intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }



    /**
     * Handles replies from AudioCacheUpdater, which startUpdater feeds with downloads that
     * finished under another cache file. A save is always announced as DOWNLOADED_ACTION, but only
     * keys in pendingDownloads release a foreground slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fendanor.ghostsoundsoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(KEY_EXTRA);

                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(PATH_EXTRA);
                    boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);

                    if (autoplay) {
                        // A cancelled PendingIntent throws CanceledException; it is swallowed, so
                        // playback is simply skipped.
                        PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {}
                        }
                    }

                    // Both branches broadcast the download, but only a key this service counted
                    // may lower activeDownloadCount.
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        broadcastDownloaded(fromUri, toPath);
                        releaseDownloadSlot();
                    }  else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }

            } else if ("com.fendanor.ghostsoundsoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel or error from the updater sends no broadcast of its own; it only frees
                // the slot of a pending key.
                String fromUri = intent.getStringExtra(KEY_EXTRA);

                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    pendingDownloads.remove(fromUri);

                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }

                    releaseDownloadSlot();
                }
            } else if ("com.fendanor.ghostsoundsoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(KEY_EXTRA);

                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    pendingDownloads.remove(fromUri);

                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }

                    releaseDownloadSlot();
                }
            }
        }

    }



    /**
     * Handles FileDownloader results. A result is taken as this cache's own when it was started
     * while the same cache file was current, or when the current map already has an entry for the
     * URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA);
            // startDownload stores currentFilename in the request. Example: a download is started
            // while "a" is current, and the user then switches to "b". The reply then carries "a",
            // so this is false, and the reply counts only if b's map already knows the URI.
            boolean loadedFromCurrentCache = audioCacheFilename!= null && audioCacheFilename.equals(currentFilename);

            // Marking the key pending here means its later DOWNLOADED, CANCELLED or ERROR reply
            // will release a foreground slot. Adding a key that is already in the set changes
            // nothing.
            if ("com.fendanor.ghostsoundsoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);

                if (fromUri != null && fromUri.length() > 0 && (loadedFromCurrentCache || cacheMap.hasEntry(fromUri))) {
                    String filePath = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
                    cacheMap.setItemState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, filePath);
                }
            }

            // Uses a plain if rather than else-if, but the two actions cannot both match, so at
            // most one branch runs.
            if ("com.fendanor.ghostsoundsoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);

                if (fromUri != null && fromUri.length() > 0) {

                    if (loadedFromCurrentCache || cacheMap.hasEntry(fromUri)) {
                        String filePath = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
                        // A finished download is pinned and marked DOWNLOADED before any listener
                        // receives DOWNLOADED_ACTION.
                        cacheMap.setItemPinned(fromUri, true);
                        cacheMap.setItemState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);

                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Read before the key is removed below, because removing it would make
                        // isPending return false and the slot would never be released.
                        boolean wasPending = loadedFromCurrentCache || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, filePath);

                        if (wasPending) {
                            releaseDownloadSlot();
                        }
                    }

                    // A download begun under another cache file is passed to AudioCacheUpdater so
                    // that file's cache records it. This happens even when the current map also
                    // handled it above.
                    if (!loadedFromCurrentCache) {
                        String filePath = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
                        startUpdater(audioCacheFilename, fromUri, filePath, intent);
                    }
                }
            } else if ("com.fendanor.ghostsoundsoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);

                if (fromUri != null && fromUri.length() > 0
                        && (loadedFromCurrentCache || cacheMap.hasEntry(fromUri))) {
                    // Byte counts are narrowed to int for setProgress; values above
                    // Integer.MAX_VALUE wrap when cast.
                    long update = intent.getLongExtra(AudioCacheService.PROGRESS_BYTES_EXTRA, 0);
                    long total = intent.getLongExtra(AudioCacheService.TOTAL_BYTES_EXTRA, 0);
                    String filePath = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
                    String filename;

                    if (filePath != null) {
                        // For example, "/files/audio/knock.ogg" becomes "knock.ogg".
                        filename = fileNameOf(filePath);
                    } else {
                        filename = "";
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total, (int)update, false).build();
                    // Uses the same id as startForeground in startDownload, so progress replaces
                    // the text of the foreground notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.fendanor.ghostsoundsoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);

                if (fromUri != null && fromUri.length() > 0 && (loadedFromCurrentCache || cacheMap.hasEntry(fromUri))) {
                    cacheMap.setItemState(fromUri, CacheItem.CacheState.CANCELLED);
                    // Here the flag only decides whether a slot is released: it is true for
                    // downloads from the current cache file or for keys still pending.
                    boolean autoplay = loadedFromCurrentCache;

                    if (!autoplay && isPending(fromUri)) {
                        autoplay = true;
                    }

                    if (autoplay) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        releaseDownloadSlot();
                    }
                }
            } else if ("com.fendanor.ghostsoundsoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);

                if (fromUri != null && fromUri.length() > 0 && (loadedFromCurrentCache || cacheMap.hasEntry(fromUri))) {
                    cacheMap.setItemState(fromUri, CacheItem.CacheState.ERROR);
                    // With a message, ERROR_ACTION carries it in FILE_EXTRA; without one,
                    // broadcastError sends an empty FILE_EXTRA.
                    String error = intent.getStringExtra(AudioCacheService.ERROR_MESSAGE_EXTRA);

                    if (error != null && error.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ERROR_ACTION);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(FILE_EXTRA, error);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }

                    boolean autoplay = loadedFromCurrentCache;

                    if (!autoplay && isPending(fromUri)) {
                        autoplay = true;
                    }

                    if (autoplay) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        releaseDownloadSlot();
                    }
                }
            }
        }
    }


    /**
     * Extras shared with FileDownloader, AudioCacheUpdater and receivers of this service's
     * broadcasts.
     */
    public static final String
            MERGE_AND_DELETE_EXTRA = "com.fendanor.ghostsoundsoffline.extra.MERGE_AND_DELETE",
            AUTOPLAY_EXTRA = "com.fendanor.ghostsoundsoffline.extra.AUTOPLAY",
            AUTOPLAY_INTENT_EXTRA = "com.fendanor.ghostsoundsoffline.extra.AUTOPLAY_INTENT",
            TO_PATH_EXTRA = "com.fendanor.ghostsoundsoffline.extra.TO_PATH",
            FROM_URI_EXTRA = "com.fendanor.ghostsoundsoffline.extra.FROM_URI",
            ERROR_MESSAGE_EXTRA = "com.fendanor.ghostsoundsoffline.extra.ERROR_MESSAGE",
            PROGRESS_BYTES_EXTRA = "com.fendanor.ghostsoundsoffline.extra.PROGRESS_BYTES",
            TOTAL_BYTES_EXTRA = "com.fendanor.ghostsoundsoffline.extra.TOTAL_BYTES",
            STATUS_EXTRA = "com.fendanor.ghostsoundsoffline.extra.STATUS",
            FILE_EXTRA = "com.fendanor.ghostsoundsoffline.extra.FILE",
            AUDIO_CACHE_FILENAME_EXTRA = "com.fendanor.ghostsoundsoffline.extra.AUDIO_CACHE_FILENAME";

    /**
     * Extras used only between this service and its loader, saver, updater and downloader
     * requests.
     */
    private static final String
            FILENAME_EXTRA = "com.fendanor.ghostsoundsoffline.extra.FILENAME",
            KEY_EXTRA = "com.fendanor.ghostsoundsoffline.extra.KEY",
            PATH_EXTRA = "com.fendanor.ghostsoundsoffline.extra.PATH",
            ACCEPT_HEADER_EXTRA = "com.fendanor.ghostsoundsoffline.extra.ACCEPT_HEADER",
            TIMESTAMP_EXTRA = "com.fendanor.ghostsoundsoffline.extra.TIMESTAMP",
            UNACCEPTABLE_MIME_TYPES_EXTRA = "com.fendanor.ghostsoundsoffline.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Actions accepted by onStartCommand, plus the two boolean extras that SAVE_CACHE_ACTION and
     * DOWNLOAD_ACTION read.
     */
    public static final String
            START_ACTION = "com.fendanor.ghostsoundsoffline.AudioCache.action.START",
            SAVE_ONLY_IF_CHANGED_EXTRA = "com.fendanor.ghostsoundsoffline.extra.ONLY_IF_CHANGED",
            OVERWRITE_EXTRA = "com.fendanor.ghostsoundsoffline.extra.OVERWRITE",
            SAVE_CACHE_ACTION = "com.fendanor.ghostsoundsoffline.AudioCache.action.SAVE_CACHE",
            LOAD_CACHE_ACTION = "com.fendanor.ghostsoundsoffline.AudioCache.action.LOAD_CACHE",
            DOWNLOAD_ACTION = "com.fendanor.ghostsoundsoffline.AudioCache.action.DOWNLOAD",
            SET_ITEM_ACTION = "com.fendanor.ghostsoundsoffline.AudioCache.action.SET_ITEM",
            DELETE_ACTION = "com.fendanor.ghostsoundsoffline.AudioCache.action.DELETE";

    /**
     * Actions this service sends through LocalBroadcastManager, each with CATEGORY_DEFAULT.
     */
    public static final String
            DOWNLOADING_ACTION = "com.fendanor.ghostsoundsoffline.AudioCache.broadcast.DOWNLOADING",
            STATUS_CHANGE_ACTION = "com.fendanor.ghostsoundsoffline.AudioCache.broadcast.STATUS_CHANGE",
            DELETED_ACTION = "com.fendanor.ghostsoundsoffline.AudioCache.broadcast.DELETED",
            ALREADY_IN_CACHE_ACTION = "com.fendanor.ghostsoundsoffline.AudioCache.broadcast.ALREADY_IN_CACHE",
            DOWNLOADED_ACTION = "com.fendanor.ghostsoundsoffline.AudioCache.broadcast.DOWNLOADED",
            SAVED_ACTION = "com.fendanor.ghostsoundsoffline.AudioCache.broadcast.SAVED",
            LOADED_ACTION = "com.fendanor.ghostsoundsoffline.AudioCache.broadcast.LOADED",
            CANCELLED_ACTION = "com.fendanor.ghostsoundsoffline.AudioCache.broadcast.CANCELLED",
            ERROR_ACTION = "com.fendanor.ghostsoundsoffline.AudioCache.broadcast.ERROR";

    /**
     * Preferences file holding the "notfound_" flags written by markNotFound and read by
     * loadAndMerge.
     */
    public static final String SHARED_PREFS_NAME = "AudioCacheService";

    /**
     * When non-null, itemStateListener forwards each state change to it after sending
     * STATUS_CHANGE_ACTION.
     */
    private StatusListener statusListener;

    /**
     * Called by AudioCacheMap with the outcome of a file deletion. Success becomes DELETED_ACTION,
     * and failure becomes ERROR_ACTION with a localized message naming the key.
     */
    private AudioCacheMap.CacheMapListener cacheMapListener = (String fileName, String key, boolean success) -> {

        if (success) {
            broadcastDeleted(fileName, key);
        } else {
            String message = getString(R.string.unable_to_delete_file, key);
            broadcastErrorMessage(fileName, message);
        }
    };

    /**
     * Field initializers run in order, so cacheMapListener is already set here. itemStateListener
     * is declared later and is attached in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    /**
     * Each state change stamps lastChangeMillis, which makes hasUnsavedChanges true, and then
     * sends STATUS_CHANGE_ACTION with the state name and key.
     */
    private StatusListener itemStateListener = (String key, CacheItem.CacheState state) -> {
        lastChangeMillis = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction(STATUS_CHANGE_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, state.name());
        intent.putExtra(FILE_EXTRA, key);
        broadcastManager.sendBroadcast(intent);

        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    };

    /**
     * Static, so registered maps outlive a single service instance. It is created lazily by
     * setCacheMap, and getCacheMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Adopts the map registered under filename as the current one and folds the previous current
     * map into it. It then deletes that file and forgets its name. Returns false when the name is
     * empty, is the current file, or has no registered map.
     */
    private boolean mergeAndDelete(@NonNull String filename) {
        boolean result = false;

        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap map = getCacheMap(filename);

            if (map != null) {
                if (map != null) {
                    map.cacheMapListener = cacheMapListener;
                    map.itemStateListener = itemStateListener;

                    if (map != cacheMap && cacheMap != null) {
                        map.mergeFrom(cacheMap);
                    }

                    // The combined map is stored under currentFilename so that a later save writes
                    // it there. When currentFilename is empty, setCacheMap ignores the call.
                    cacheMap = map;
                    setCacheMap(currentFilename, cacheMap);
                }

                // Deletes the same-named private app file in the background. The callback is
                // empty, so a failed deletion is not reported.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();

                if (file.exists()) {
                    DeleteFileTask deleteTask = new DeleteFileTask(success -> {

                    });

                    deleteTask.execute(path);
                }

                // Flagging the name keeps loadAndMerge from requesting this file again.
                markNotFound(this, filename);

                // Dropping the old name means getCacheMap no longer returns the adopted map under
                // it.
                if (filename != null && filename.length() > 0) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                }

                result = true;
            }
        }

        return result;
    }

    void broadcastDownloaded(@NonNull String fromUri, @NonNull String toPath) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(TO_PATH_EXTRA, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes a "notfound_<filename>" flag with apply, which commits asynchronously. An empty name
     * writes nothing.
     */
    private static void markNotFound(@NonNull Context context, @NonNull String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Hands a download that finished for another cache file over to the updater of that file.
    private void startUpdater(@NonNull String audioCacheFilename, @NonNull String key, @NonNull String filePath,
                              Intent downloaderIntent) {
        // Nothing is started unless the cache filename, key and path are all non-empty.
        if (audioCacheFilename != null && audioCacheFilename.length() > 0
                && key != null && key.length() > 0 && filePath != null && filePath.length() > 0) {
            Intent intent = new Intent("com.fendanor.ghostsoundsoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);

            if (downloaderIntent != null) {
                // The downloader's extras are copied first, so the three explicit puts below
                // override any extras with the same names.
                intent.putExtras(downloaderIntent.getExtras());
            }

            intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, audioCacheFilename);
            intent.putExtra(KEY_EXTRA, key);
            intent.putExtra(PATH_EXTRA, filePath);
            // Per the platform rules for startForegroundService, AudioCacheUpdater has to call
            // startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }


    /**
     * Switching files stores and saves the outgoing map and then selects the new name without
     * merging. If nothing was current yet, the new map is selected with merging, so items gathered
     * earlier are kept. The same name or an empty name does nothing. Example: with "a" current,
     * calling this with "b" registers a's map under "a", saves "a" and selects "b".
     */
    @Override
    public void setCurrentFile(@NonNull String filename ) {

        if (filename.length() > 0) {

            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                } else if (currentFilename != null && currentFilename.length() > 0) {
                    setCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                } else {
                    selectCache(filename, true);
                    return;
                }
            }

            // Also reached when cacheMap is null, for example after onDestroy.
            selectCache(filename, false);
        }
    }

    /**
     * A null map removes the entry for filename, and an empty name is ignored.
     */
    public static void setCacheMap(String filename, AudioCacheMap map) {

        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map is registered, or when the name is unknown.
     */
    public static AudioCacheMap getCacheMap(String filename) {

        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }

        return null;
    }

    /**
     * Saves the current map under currentFilename only when a change is newer than the last
     * confirmed save.
     */
    private void saveIfChanged() {

        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Sends ERROR_ACTION with an empty FILE_EXTRA and no message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILE_EXTRA, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A request for the name already being saved is dropped, not queued. Starting a save of
     * another name replaces savingFilename, so the earlier save's replies are ignored from then
     * on.
     */
    private void startSaver(@NonNull String filename, @NonNull AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under its name before the saver starts, because only the name
            // travels in the intent.
            setCacheMap(filename, map);
            intent.putExtra(FILENAME_EXTRA, filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Claims the load slot for filename. A second request for the same name is ignored while the
     * first is outstanding.
     */
    final void loadCache(@NonNull String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(FILENAME_EXTRA, filename);
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    void broadcastLoaded(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction(LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map registered under filename, creates an empty one, registers it and starts the
     * loader; the LOADED reply later selects it again with merging. Otherwise it adopts the
     * registered map and, when merge is true, folds the previously current map into it.
     */
    private void selectCache(@NonNull String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);

        if (map == null) {
            cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.itemStateListener = itemStateListener;
            AudioCacheService.setCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            map.cacheMapListener = cacheMapListener;
            map.itemStateListener = itemStateListener;

            if (merge) {
                if (cacheMap != null && map != cacheMap) {
                    map.mergeFrom(cacheMap);
                }
            }
            cacheMap = map;
        }

        // Set in both branches, so the name is current even while its load is still running.
        currentFilename = filename;
    }

    /**
     * Example: lastChangeMillis 900 and lastSaveMillis 900 give false; any later change makes it
     * true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeMillis > lastSaveMillis;
    }

    private void saveCache(@NonNull String filename) {
        startSaver(filename, cacheMap);
    }

    @Override
    public @Nullable IBinder onBind(@Nullable Intent intent) {
        // Each bind gets a fresh binder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The "audio_cache" channel is needed on Android O and later for the builder in
        // getNotificationBuilder to post. It is low importance, hidden on the lock screen, and has
        // no badge, lights or vibration.
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared AudioCacheMap.EMPTY instance is never used as the live map; a fresh map
        // replaces it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }

        cacheMap.itemStateListener = itemStateListener;

        // Each receiver is registered only while its field is null, and onDestroy nulls the field
        // again, so repeated onCreate calls do not register a receiver twice.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.fendanor.ghostsoundsoffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.fendanor.ghostsoundsoffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.fendanor.ghostsoundsoffline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.fendanor.ghostsoundsoffline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.fendanor.ghostsoundsoffline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.fendanor.ghostsoundsoffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.fendanor.ghostsoundsoffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.fendanor.ghostsoundsoffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Registering the saver receiver resets the save slot, so a save left over from
                // before is no longer expected.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.fendanor.ghostsoundsoffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.fendanor.ghostsoundsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.fendanor.ghostsoundsoffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.fendanor.ghostsoundsoffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Registering the loader receiver resets the load slot in the same way.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.fendanor.ghostsoundsoffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.fendanor.ghostsoundsoffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.fendanor.ghostsoundsoffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }


    @Override
    public void onDestroy() {

        // Receivers are removed before the final save, so this instance never sees that save's
        // reply and lastSaveMillis is not updated.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Detaching the listeners stops the shared map from calling back into this destroyed
        // service.
        if (cacheMap != null) {
            cacheMap.itemStateListener = null;
            cacheMap.cacheMapListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public boolean onUnbind(@Nullable Intent intent) {
        // Returning true makes the platform call onRebind, not onBind, when clients bind again.
        return true;
    }

    /**
     * Handles the intents behind START_ACTION, SAVE_CACHE_ACTION, LOAD_CACHE_ACTION,
     * DOWNLOAD_ACTION and DELETE_ACTION. START_ACTION and SET_ITEM_ACTION perform no work here.
     * START_NOT_STICKY means the service is not restarted after the process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(START_ACTION)) {


        } else if (action.equals(SAVE_CACHE_ACTION)) {
            // A save or load without a filename falls back to currentFilename. If that is empty
            // too, startSaver or loadCache ignores the request.
            String filename = intent.getStringExtra(FILENAME_EXTRA);

            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // Example: with ONLY_IF_CHANGED true, lastChangeMillis 500 and lastSaveMillis 700, no
            // save starts; without the extra, a save always starts.
            boolean saveIfChanged = intent.getBooleanExtra(SAVE_ONLY_IF_CHANGED_EXTRA, false);

            if (!saveIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(LOAD_CACHE_ACTION)) {
            String filename = intent.getStringExtra(FILENAME_EXTRA);

            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            loadCache(filename);
        } else if (action.equals(SET_ITEM_ACTION)) {

        } else if (action.equals(DOWNLOAD_ACTION)) {
            String link = intent.getStringExtra(FROM_URI_EXTRA);
            boolean overwrite = intent.getBooleanExtra(OVERWRITE_EXTRA, false);
            boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
            startDownload(link, overwrite, autoplay, autoplayIntent);

        } else if (action.equals(DELETE_ACTION)) {
            String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
            deleteCached(fromUri);

        }

        return START_NOT_STICKY;
    }

    /**
     * A single builder is reused, so content text set for progress stays until startDownload
     * resets it to "".
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }

        return notificationBuilder;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Uses a set, so adding a key that is already pending changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Looks for a backslash only when the path has no '/'. Examples: "C:\\snd\\wind.ogg" gives
     * "wind.ogg", "wind.ogg" is returned unchanged, and null gives "".
     */
    private static String fileNameOf(String path) {
        String filename;

        if (path != null) {
            int pos = path.lastIndexOf('/');

            if (pos < 0) {
                pos = path.lastIndexOf('\\');
            }

            if (pos >= 0) {
                filename = path.substring(pos + 1);
            } else {
                filename = path;
            }
        } else {
            filename = "";
        }

        return filename;
    }

    @Override
    public void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setItemProgress(key, progress);
        }
    }

    @Override
    public void setItemState(String key, CacheItem.CacheState cacheState) {
        if (cacheMap != null) {
            cacheMap.setItemState(key, cacheState);
        }
    }


    void broadcastDownloading(@NonNull String fromUri, @NonNull String toPath) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADING_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(TO_PATH_EXTRA, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe, because pendingDownloads is null whenever no download is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public void setItemPinned(@NonNull String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setItemPinned(key, pinned);
        }
    }

    /**
     * Returns true when the URI is already pending, when it is already cached on disk, or when a
     * download was sent to FileDownloader. Returns false when there is no map, the URI is empty,
     * or there is no connection.
     */
    @Override
    public boolean startDownload(@NonNull String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) return true;
        // Foreground starts before the checks. The cached path and the false path release it
        // again through releaseDownloadSlot.
        Notification notification = getNotificationBuilder().setContentText("").build();
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && uri != null && uri.length() > 0) {

            // A cached entry whose file no longer exists falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getCachedPath(uri);
                File file = new File(path);

                if (file.exists()) {
                    cacheMap.setItemState(uri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(ALREADY_IN_CACHE_ACTION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FROM_URI_EXTRA, uri);
                    intent.putExtra(TO_PATH_EXTRA, path);
                    broadcastManager.sendBroadcast(intent);
                    releaseDownloadSlot();
                    return true;
                }
            }

            // Offline requests skip to the final release and return false.
            if (NetworkState.isConnected()) {
                cacheMap.setItemState(uri, CacheItem.CacheState.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The file name is set before getCachedPath is read, so TO_PATH points to the new
                // file.
                String key = cacheMap.createFileName(uri);
                cacheMap.setFileName(uri, key);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(FROM_URI_EXTRA, uri);
                intent.putExtra(TO_PATH_EXTRA, cacheMap.getCachedPath(uri));
                intent.putExtra(ACCEPT_HEADER_EXTRA, "audio/*");
                intent.putExtra(AUTOPLAY_EXTRA, autoplay);
                // Lets FileDownloaderReceiver tell whether a reply belongs to the cache file that
                // was current when the download started.
                intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFilename);
                intent.putExtra(TIMESTAMP_EXTRA, System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra(AUTOPLAY_INTENT_EXTRA, autoplayIntent);
                }

                intent.putExtra(OVERWRITE_EXTRA, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA,
                        unacceptableMimeTypes);
                startService(intent);
                // Marking the URI pending makes a repeated call return early at the top, without
                // counting a second slot.
                addPendingDownload(uri);
                return true;
            }
        }

        releaseDownloadSlot();
        return false;
    }

    /**
     * Ends one active download; when it was the last, persists changes and drops the foreground
     * notification.
     */
    private void releaseDownloadSlot() {
        --activeDownloadCount;

        // Clamping at zero keeps an extra release from leaving the count negative. Example: with
        // one active download the count drops to 0, the map is saved if changed, and the
        // notification is removed.
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }


    @Override
    public boolean queueDownload(@NonNull String uri) {
        // Same as startDownload with overwrite and autoplay off and no PendingIntent.
        return startDownload(uri, false, false, null);
    }


    /**
     * Only QUEUED or DOWNLOADING items are sent a cancel. The downloader's CANCELLED reply then
     * releases the slot in FileDownloaderReceiver.
     */
    @Override
    public void cancelDownload(@NonNull String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getItemState(uri);

            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.fendanor.ghostsoundsoffline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(FROM_URI_EXTRA, uri);
                intent.putExtra(TIMESTAMP_EXTRA, System.currentTimeMillis());
                intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFilename);
                startService(intent);
            }
        }
    }

    void broadcastCancelled(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(@NonNull String fileName, @NonNull String error) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ERROR_MESSAGE_EXTRA, error);
        intent.putExtra(FILE_EXTRA, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Needs a connection and a cached entry. Returns true once deletion has been attempted, even
     * before the background task finishes. If the file is already gone, the item is unpinned and
     * reset to READY without a DELETED broadcast.
     */
    @Override
    public boolean deleteCached(@NonNull String key) {
        boolean result = false;
        if (cacheMap != null && key != null && key.length() > 0) {

            if (NetworkState.isConnected() && cacheMap.isCached(key)) {
                String path = cacheMap.getCachedPath(key);

                if (path != null && path.length() > 0) {
                    File file = new File(path);

                    if (file.exists()) {
                        DeleteFileTask deleteTask = new DeleteFileTask(success -> {

                            // Runs after the background deletion. Success unpins the item, resets
                            // it to READY and broadcasts DELETED_ACTION; failure sends an error
                            // naming the path.
                            if (success) {
                                cacheMap.setItemPinned(key, false);
                                cacheMap.setItemState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);

                            } else {
                                String message = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(key, message);
                            }
                        });

                        deleteTask.execute(path);
                    } else {
                        cacheMap.setItemPinned(key, false);
                        cacheMap.setItemState(key, CacheItem.CacheState.READY);
                    }
                }

                result = true;
            }
        }

        return result;
    }
    void broadcastDeleted(@NonNull String fromUri, @NonNull String toPath) {
        Intent intent = new Intent();
        intent.setAction(DELETED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(TO_PATH_EXTRA, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public @NonNull CacheItem getItem(@NonNull String key) {
        if (cacheMap != null) {
            // Without a map, returns the placeholder from CacheItem.empty() instead of null.
            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    @Override
    public boolean hasEntry(@NonNull String key) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(key);
        }

        return false;
    }

    @Override
    public boolean isCached(@NonNull String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }

        return false;
    }

    @Override
    public @NonNull String getCachedPath(@NonNull String key) {
        if (cacheMap != null) {
            return cacheMap.getCachedPath(key);
        }

        return "";
    }

    /**
     * Asks the loader for another cache file in merge mode, so its LOADED reply goes through
     * mergeAndDelete. Files flagged "notfound_" and the current file are skipped. The loader is
     * started without claiming loadingFilename, so this does not interfere with a plain load in
     * flight.
     */
    @Override
    public void loadAndMerge(@NonNull String filename) {

        if (filename.length() > 0) {
            SharedPreferences preferences;

            if (filename.length() > 0) {
                preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            } else {
                preferences = null;
            }

            boolean notFound = false;

            if (filename.length() > 0 && preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }

            if (!notFound) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(FILENAME_EXTRA, filename);
                    intent.putExtra(MERGE_AND_DELETE_EXTRA, true);
                    startService(intent);
                }
            }
        }
    }
}
