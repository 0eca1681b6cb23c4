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

/**
 * This service does three things:
 * 1) loads playlists from flash,
 * 2) expands the current playlist with the titles, descriptions and track types from resource arrays, and
 * 3) saves a playlist to flash.
 *
 * Expanding and saving can be done together when the caller asks for it.
 *
 * The current status is kept in SharedPreferences, and results are reported through local broadcasts.
 */
public class Audio533220_PlaylistManager extends IntentService {

    /**
     * Playlist manager actions
     */
    private static final String ACTION_LOAD = Audio533220_PlaylistManager.getPrefix() + "action.LOAD";    // only load
    /**
     * Action strings are built from getPrefix(), so they must match any other sender or filter
     * that uses the same prefix plus suffix.
     */
    private static final String ACTION_EXPAND = Audio533220_PlaylistManager.getPrefix() + "action.EXPAND";  // only expand
    private static final String ACTION_SAVE = Audio533220_PlaylistManager.getPrefix() + "action.SAVE";    // only save the current playlist
    private static final String ACTION_CANCEL = Audio533220_PlaylistManager.getPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Default used only when a load intent carries no age extra; createLoadIntent always passes 0,
     * which turns the age check off.
     */
    private static long kDefaultMaxAgeMillisecs = 60L * 60L * 24L * 1000L;  // 24 hours

    private static final String EXTRA_FILES_RES_ID = "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";    // if true, means save after expanding

    /**
     * Playlist manager broadcasts
     */
    private static final String BROADCAST_PLAYLIST_LOADED = Audio533220_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = Audio533220_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = Audio533220_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio533220_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = Audio533220_PlaylistManager.getPrefix() + "broadcast.ERROR";

    /**
     * Extras in PlaylistManager broadcasts
     */
    private static final String EXTRA_PLAYLIST_ID = "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.STATUS";

    // Results are reported through local broadcasts.
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand runs on the main thread and may cancel these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL in onStartCommand and never cleared, so every later intent handled
     * by this instance sees it as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so the current playlist outlives each service instance; it is replaced by the loaded
     * and expanded broadcasts and by setCurrentPlaylist.
     */
    static private Playlist currentPlaylist;
    /**
     * True while a manager lives in this process; a busy status stored without one was left by a
     * process that died mid-request.
     */
    private static volatile boolean running = false;

    public Audio533220_PlaylistManager() {
        super("Audio533220_PlaylistManager");
    }

    /**
     * Gets an Intent used to load a playlist into memory.
     *
     * @param cw               the encapsulating context
     * @param loadFilename     the name of the file containing a previously saved playlist
     * @return a properly initialized Intent
     */
    static Intent createLoadIntent(Context cw, String loadFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, cw, Audio533220_PlaylistManager.class);                // no data, no type
        intent.putExtra(EXTRA_FILENAME, loadFilename);
        // 0L turns the staleness check in loadPlaylist off, so a file of any age is loaded.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);           // disable checking file age if caller uses this method
        return intent;
    }

    public static String getPrefix() {
        return "com.fendanor.ghostsoundsoffline.Audio533220.PlaylistManager.";
    }

    /**
     * Loads playlists into memory.
     *
     * Operation:
     *   1. Read the file with the name provided as a parameter.
     *      a. return if it does not (yet) exist.
     *      b. return if reading was cancelled or failed.
     *      c. return if the file is too old.
     *   2. Otherwise, build the playlist from it.
     *
     * @param loadFilename the name of the previously saved playlist
     * @param maxAgeMillisecs if the age of the matching file exceeds this, exit w/status "stale"; 0 disables the check
     * @return null if the playlist cannot or should not be loaded
     */
    private Playlist loadPlaylist(String loadFilename, long maxAgeMillisecs) {

        /**
         * EARLY EXIT:  storage should not be null here, but null-check it anyway.
         */
        storage = new Playlist.PlaylistLoader();
        if (storage == null) {
            return null;
        }

        Playlist p = null;
        try {
            long currentTimeMillis = System.currentTimeMillis();
            storage.load(this, loadFilename);

            /**
             * EARLY EXIT:  reading was cancelled or failed
             */
            if (storage.isCancelled() || storage.isFailed()) {
                return null;
            }

            /**
             * If the file does not yet exist on disk, PlaylistLoader throws a FileNotFoundException.
             */
            long ageMillisecs = currentTimeMillis - storage.timestamp;
            // maxAgeMillisecs 0 skips the check. With a max of 86,400,000 ms (24 h), a file
            // modified 90,000,000 ms ago is stale. A negative age means the file is newer than
            // now, and that is also treated as stale.
            if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {  // negative ages are weird, not fresh
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Status becomes FRESH only after createPlaylist returns; if it throws IOException,
            // the status becomes ERROR_LOADING instead.
            p = storage.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(p);

        } catch (FileNotFoundException e) {   // not an error if the file doesn't exist
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();              // something else went wrong
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Null on cancel, failure, stale or missing file; the status tells these cases apart,
        // except cancel or failure, which leaves it at LOADING.
        return p;
    }


    /**
     * Static getters
     */

    static Playlist getCurrentPlaylist() {
        return Audio533220_PlaylistManager.currentPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, so other components can query it without binding to
     * the service.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences("com.fendanor.ghostsoundsoffline.Audio533220.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name is not a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(name);
            }
        }
        if (!running && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING)) {
            status = PlaylistStatus.UNKNOWN;
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio533220_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file with the given name.
     *
     * @param playlist:      if null, an error is reported
     * @param saveFilename:  if null or empty, an error is reported
     */
    private void savePlaylist(Playlist playlist, String saveFilename) {
        // exit if the caller passed an invalid reference for the playlist or filename
        if (playlist == null || saveFilename == null || "".equals(saveFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
            return;
        }

        // Set before writing so that onDestroy leaves an active write alone instead of cancelling
        // it.
        setStatus(PlaylistStatus.SAVING);
        storage = new Playlist.PlaylistLoader(playlist);

        if (storage == null) {
            return;
        }

        try {
            storage.save(this, saveFilename);
            setStatus(PlaylistStatus.SAVED);

            // success!
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The broadcast follows on the same line as putExtra and is sent only after writeFile
            // succeeds.
            intent.putExtra(EXTRA_FILENAME, saveFilename);            broadcastManager.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
    }

    /**
     * Keeps the in-memory field and SharedPreferences in step; commit() writes synchronously on
     * the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.fendanor.ghostsoundsoffline.Audio533220.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status as it stands when sent, so setStatus must be called before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // don't abort a save operation solely because the service is being destroyed.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // cancel
        }
        if (expander != null && (expander.isRunning() || expander.isRunning())) {
            expander.cancel();
        }
        running = false;
        super.onDestroy();
    }

    /**
     * onHandleIntent: loads a playlist, expands the current one or saves it.
     *
     * @param intent for sending commands to this service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        /**
         * Load a previously saved playlist from a file.
         */
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, kDefaultMaxAgeMillisecs);

            // The status is set to LOADING first, so a bad filename still moves it on to
            // ERROR_LOADING.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after loading, so a cancel that arrives during the read is reported as
            // CANCELLED_LOADING rather than as not-loaded.
            if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
            } else {  // if there's no playlist, there's nothing left to do
                broadcastNoPlaylistLoaded(filename);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            /**
             * Only used when expanding the "current" playlist.
             */
            setStatus(PlaylistStatus.EXPANDING);
            Playlist srcPlaylist = Audio533220_PlaylistManager.currentPlaylist;
            if (srcPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = srcPlaylist.id;

            Playlist playlist = null;
            // 0 is the default when the extra is absent and is passed unchanged to getStringArray.
            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);               // can be 0
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);    // non-null and non-empty if the caller wants to save the expanded playlist
            boolean saveAfterExpanding = false;
            // A null filename passes this test, so saving can still be requested; savePlaylist
            // then reports ERROR_SAVING.
            if (!"".equals(filename)) { // "" means don't save
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, srcPlaylist != null ? srcPlaylist.id : null);
            } else if (srcPlaylist != null) {
                Resources res = getResources();
                if (res != null) {

                    // Stored in the field before expanding so that onStartCommand and onDestroy
                    // can cancel it.
                    expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesId);
                        String[] titles = res.getStringArray(titlesId);
                        String[] descriptions = res.getStringArray(descriptionsId);
                        String[] trackTypes = res.getStringArray(trackTypesId);

                        expander.category = srcPlaylist.category;
                        expander.artwork = srcPlaylist.artwork;
                        expander.description = srcPlaylist.description;
                        expander.tags = srcPlaylist.tags;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            /**
             * Update "current" playlist, broadcast the result, and persist it to flash if caller asked us to
             */
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                playlist.ownerClassName = srcPlaylist.ownerClassName;
                // Receives the source playlist, not the expanded one; the expanded playlist
                // becomes current in broadcastPlaylistExpanded.
                AudioService.onPlaylistExpanded(srcPlaylist);
                broadcastPlaylistExpanded(playlist);
                // Saving runs only after the expanded broadcast has gone out and currentPlaylist
                // has been replaced.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);
            Playlist srcPlaylist = Audio533220_PlaylistManager.currentPlaylist;

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // currentPlaylist may be null; savePlaylist then sets ERROR_SAVING and broadcasts the
            // error.
            savePlaylist(srcPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Cancel is handled here on the main thread, because onHandleIntent would queue it
            // behind the running work.
            if (ACTION_CANCEL.equals(action)) {
                // pull rug out from under long-running operation
                cancelled = true;

                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // cancel
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf triggers onDestroy, which cancels again, except during a save.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /*****************
     * Result broadcasts
     */

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before the broadcast, so receivers can read it
            // through getCurrentPlaylist.
            Audio533220_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio533220_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNoPlaylistLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING or
        // LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

}
