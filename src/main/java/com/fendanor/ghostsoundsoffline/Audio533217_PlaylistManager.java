/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and stores a status value in shared
 * preferences, which other components read through the static getters. A load reads a file through
 * a loader, checks the file's age and publishes the result as the shared current playlist. An
 * expand builds a new playlist from four string-array resources on top of the current one and can
 * then save it, while a save writes the current playlist to a file. Cancel requests are acted on
 * in onStartCommand, which runs on the main thread, so they can reach the loader or expander while
 * a request is still running.
 */
package com.fendanor.ghostsoundsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio533217_PlaylistManager extends IntentService
{
    static private final String LOG_TAG = "Audio533217_PlaylistManager";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the main thread by a cancel and read on the worker thread. It is never reset, so
     * every later load or expand handled by this instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recently created loader and expander, so that a cancel or onDestroy can reach
     * whichever one is active.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared by all instances and read by other components. A successful load or expand replaces
     * it, and a save reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * True while a manager lives in this process; a busy status stored without one was left by a
     * process that died mid-request.
     */
    private static volatile boolean running = false;

    static final String PREFIX = "com.fendanor.ghostsoundsoffline.Audio533217.PlaylistManager.";
    static final String PREFS_NAME = "com.fendanor.ghostsoundsoffline.Audio533217.PlaylistManager";
    /**
     * Extras use a different prefix from actions and broadcasts, so receivers must use these
     * constants rather than rebuild keys from PREFIX.
     */
    static final String EXTRA_PREFIX = "com.fendanor.ghostsoundsoffline.PlaylistManager.";
    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String PREF_STATUS = "STATUS";

    static public String getPrefix() {
        return PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Falls back to UNKNOWN when no status is stored. A busy status is also reported as UNKNOWN
     * when no instance is running. For example, LOADING stored by a process that was killed
     * mid-load reads back as UNKNOWN after a restart, because running starts false.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        if (!running && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING)) {
            status = PlaylistStatus.UNKNOWN;
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here, so callers see true through both phases.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit writes synchronously, so a component that reads getStatus right after a broadcast
     * sees the status that was set before that broadcast was sent.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * A maximum age of 0 means no age limit in loadPlaylistFile, so the file is accepted however
     * old it is. An intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio533217_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public Audio533217_PlaylistManager() {
        super(LOG_TAG);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        running = true;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is in progress the loader is not marked cancelled, so a write already under
        // way is left to finish its own state.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        running = false;
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null) {
    		String action = intent.getAction();
    		// IntentService queues intents and would deliver a cancel only after the running
    		// request finishes. Handling it here, before super queues it, lets it reach the active
    		// loader or expander at once. The queued copy is then ignored by onHandleIntent.
    		if (ACTION_CANCEL.equals(action)) {
    	        cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    			    expander.cancel();
                }
    			stopSelf();
    		}
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty filename ends the load as ERROR_LOADING before any loader is
            // created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the file.
            Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
            // A cancel may arrive while the load is running, so every flag is checked afterwards.
            // This includes a cancelled expander left over from an earlier expand. Any of them
            // ends the load as CANCELLED_LOADING, and no playlist is published.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                // Broadcast the playlist.
                if (playlist != null) {
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // The broadcast carries only the filename and id, so the playlist is stored
                    // first for receivers to fetch through getCurrentPlaylist.
                    currentPlaylist = playlist;
                    result.putExtra(EXTRA_FILENAME, filename);
                    result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(result);
                }
            } else {
                // Send not-loaded broadcast.
                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // The status sent here is the one loadPlaylistFile left: STALE, NOT_FOUND or
                // ERROR_LOADING. It stays LOADING if the loader reported failure without throwing.
                result.putExtra(EXTRA_STATUS, status.name());
                result.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(result);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlistSrc = getCurrentPlaylist();
            if (playlistSrc != null) {
                String playlistId = playlistSrc.id;
                Playlist result = null;
                // All four resource ids are needed for the string-array lookups below.
                // Resources.getStringArray throws NotFoundException for an id that does not exist.
                int fileArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename passes this test, because "".equals(null) is false. With the
                // flag set, savePlaylist then rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistSrc.id);
                } else if (playlistSrc != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlistSrc.id, playlistSrc.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(fileArrayResId);
                            String[] titles = resources.getStringArray(titleArrayResId);
                            String[] descriptions = resources.getStringArray(descriptionArrayResId);
                            String[] trackTypes = resources.getStringArray(trackTypeArrayResId);
                            // The source playlist's directory settings are copied onto the
                            // expander before it expands.
                            expander.fileDir = playlistSrc.fileDir;
                            expander.titleDir = playlistSrc.titleDir;
                            expander.descriptionDir = playlistSrc.descriptionDir;
                            expander.trackTypeDir = playlistSrc.trackTypeDir;
                            result = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A null expander, which happens when resources could not be obtained, leaves
                // result null, so the request ends as ERROR_EXPANDING.
                if (expander == null || !expander.isCancelled()) {
                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        result.ownerClassName = playlistSrc.ownerClassName;

                        // AudioService is given the source playlist, before currentPlaylist is
                        // replaced by the expanded result.
                        AudioService.onPlaylistExpanded(playlistSrc);

                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, so the status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no current playlist, savePlaylist reports ERROR_SAVING.
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // This is handled in onStartCommand()
        }
    }
    
    /**
     * Returns a playlist only when the file loads and is fresh, and returns null otherwise. The
     * timestamp is taken before loading, so age is measured from the start of the request. For
     * example, with the one-day default, a file stamped two hours earlier has an age of 7200000
     * milliseconds and is FRESH. A file stamped 25 hours earlier is STALE, and a limit of 0
     * accepts any age.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = timestamp - loader.timestamp;
                    // A negative age means the timestamp is in the future;
                    // such a file counts as stale when a maximum age is set.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        // A playlist is built only for a fresh file, and AudioService hears of it
                        // before the loaded broadcast goes out.
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to keep
                // NOT_FOUND distinct from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field is replaced with one wrapping the playlist, so a cancel now targets
        // this save. onDestroy spares it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Success; broadcast filename.
            Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_SAVED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(result);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status name tells receivers which stage failed. The filename and playlist id are added
     * only when the caller has them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(result);
    }
}
