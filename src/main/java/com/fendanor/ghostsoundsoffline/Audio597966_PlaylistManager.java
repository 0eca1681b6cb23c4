/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with entries from string-array resources, and saving a playlist to a file. Each
 * request goes through onHandleIntent one at a time. Progress is written to a private
 * SharedPreference through setStatus, so other components can poll it with readStatus and the is*
 * helpers, and results go out as local broadcasts. The last loaded or expanded playlist is kept in
 * a static field for UI queries. A cancel request is picked up earlier, in onStartCommand on the
 * main thread, which flags the worker and the active task before the request is queued.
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

/**
 * An IntentService subclass for handling
 * Audio597966.PlaylistManager.action.LOAD,
 * Audio597966.PlaylistManager.action.EXPAND,
 * Audio597966.PlaylistManager.action.SAVE
 * and Audio597966.PlaylistManager.action.CANCEL Intents.
 *
 * <p/>
 * It keeps the current playlist in the currentPlaylist field,
 * stores its running status in a SharedPreference and reports
 * results through local broadcasts.
 */
public class Audio597966_PlaylistManager extends IntentService {

    //For broadcasting status.
    private LocalBroadcastManager localBroadcastManager;

    //Actions this service can handle.
    private static final String ACTION_LOAD = "com.fendanor.ghostsoundsoffline.Audio597966.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.fendanor.ghostsoundsoffline.Audio597966.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.fendanor.ghostsoundsoffline.Audio597966.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.fendanor.ghostsoundsoffline.Audio597966.PlaylistManager.action.CANCEL";

    //Broadcasts sent by this service.
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.fendanor.ghostsoundsoffline.Audio597966.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.fendanor.ghostsoundsoffline.Audio597966.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.fendanor.ghostsoundsoffline.Audio597966.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.fendanor.ghostsoundsoffline.Audio597966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.fendanor.ghostsoundsoffline.Audio597966.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    //Status preference.
    private static final String PREFS_NAME = "com.fendanor.ghostsoundsoffline.Audio597966.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    // Intent parameter names.
    private static final String EXTRA_FILES_RES_ID =
            "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_FILENAME =
            "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS =
            "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.PLAYLIST_ID";

    //Params for the ACTION_LOAD intent.
    //Older than this is "stale" and won't be loaded from previous file.
    private static final long MAX_MILLISECS_SINCE_LAST_DOWNLOAD = 86400000L;

    /**
     * Set by the worker thread and read by onStartCommand and onDestroy on the main thread, so
     * they are volatile to make the latest task visible to a cancel.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile Playlist.PlaylistLoader fileTask;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and
     * broadcastPlaylistNotLoaded put its name in their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled; //will be changed from another thread
    /**
     * Static so UI code can read it without a service instance; it is replaced only by a
     * successful load or expand broadcast, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist; //for UI queries
    /**
     * True while a manager lives in this process; a busy status stored without one was left by a
     * process that died mid-request.
     */
    private static volatile boolean running = false;

    //Use these simple getters to query the running state for the desired operation.
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // Defaults to UNKNOWN when nothing has been stored yet. A stored busy state (LOADING,
        // EXPANDING, SAVING) is downgraded to UNKNOWN when no manager is running in this process,
        // so callers do not wait on work that can no longer finish.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = getPrefs(cw);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        if (!running && (result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING || result == PlaylistStatus.SAVING)) {
            result = PlaylistStatus.UNKNOWN;
        }
        return result;
    }

    private static SharedPreferences getPrefs(ContextWrapper cw) {
        return cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Counts EXPANDING as loading, because an expand produces a new current playlist just as a
     * load does.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand request may save its result before it
     * finishes.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getPrefix() {
        return "com.fendanor.ghostsoundsoffline.Audio597966.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist (it only applies when millisecs
     * > 0), so a file loaded through this intent is read however old it is.
     */
    static Intent newLoadIntent(Context context, String relativeFilePath) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio597966_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, relativeFilePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio597966_PlaylistManager() {
        super("Audio597966_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone. Any other loading or saving loader
        // is marked cancelled, and a running or pending expander is cancelled, before running is
        // cleared.
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null && (fileTask.isLoading() || fileTask.isSaving())) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expandTask != null) {
            if (expandTask.isRunning() || expandTask.isPending()) {
                expandTask.cancel();
            }
        }
        running = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each branch sets a busy status first, so pollers see the request as in progress
            // before any file or resource work starts.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long milliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_MILLISECS_SINCE_LAST_DOWNLOAD);
                Playlist loadedList = null;
                // A null or empty file name ends the request at once with ERROR_LOADING and an
                // error broadcast carrying that name.
                if (fileName != null && !"".equals(fileName)) {
                    loadedList = loadPlaylist(fileName, milliSecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Cancellation is checked after loading and takes priority over a loaded result:
                // the playlist is dropped and CANCELLED_LOADING is reported. The not-loaded
                // broadcast carries whatever status loadPlaylist left, for example STALE,
                // NOT_FOUND or ERROR_LOADING.
                if (cancelled ||
                        (fileTask != null && fileTask.isCancelled()) ||
                        (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loadedList != null) {
                    broadcastPlaylistLoaded(loadedList, fileName);
                } else {
                    broadcastPlaylistNotLoaded(fileName);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Expansion works from the current playlist taken once into a local, so a
                // concurrent setCurrentPlaylist cannot switch the source partway through. Without
                // a current playlist the request fails with ERROR_EXPANDING.
                Playlist sourceList = currentPlaylist;
                if (sourceList != null) {
                    playlistId = sourceList.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Resource ids fall back to 0 when an extra is missing, so the caller must supply
                // all four array ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                Playlist expandedList = null;
                boolean saveExpanded = false;
                // Saving is requested only when the save flag is true and the name is not empty. A
                // null name still passes this test, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveExpanded = true;
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (sourceList != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expandTask = new Playlist.PlaylistExpander(sourceList.id, sourceList.name);
                        if (expandTask != null) {
                            String files[] = res.getStringArray(filesResId);
                            String titles[] = res.getStringArray(titlesResId);
                            String descriptions[] = res.getStringArray(descrResId);
                            String trackTypes[] = res.getStringArray(trackTypesResId);
                            // The expander copies the directories, media type and sort order from
                            // the source, so the built playlist keeps the source's settings and
                            // only its entries change.
                            expandTask.sourceDir = sourceList.sourceDir;
                            expandTask.targetDir = sourceList.targetDir;
                            expandTask.mediaType = sourceList.mediaType;
                            expandTask.sortOrder = sourceList.sortOrder;
                            expandedList = expandTask.expand(files,
                                                              titles,
                                                              descriptions,
                                trackTypes).build();
                        }
                    }
                }
                // A cancel that reached the expander while it ran is reported as
                // CANCELLED_EXPANDING, even if a list was built.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedList != null) {
                    // Status is set to EXPANDED before the broadcast and any save. AudioService is
                    // told about the source playlist, and the broadcast then makes the expanded
                    // list current; a save that follows moves the status on to SAVING and then
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    expandedList.ownerClassName = sourceList.ownerClassName;
                    AudioService.onPlaylistExpanded(sourceList);
                    broadcastPlaylistExpanded(expandedList); //will update currentPlaylist
                    if (saveExpanded) {
                        savePlaylist(expandedList, filenameToSave);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when the request runs; savePlaylist reports
                // ERROR_SAVING if there is none or the path is empty.
                setStatus(PlaylistStatus.SAVING);
                String relativeFilePath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, relativeFilePath);
            } else if (ACTION_CANCEL.equals(action)) {
                //onStartCommand handles this.
            }
        }
    }

    /*
     * Load a playlist. Called from the handler for the ACTION_LOAD intent.
     */
    private Playlist loadPlaylist(String filename, long millisecs) {
        Playlist result = null;
        // Each load replaces fileTask, so a later cancel or onDestroy acts on this loader.
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) { //should always be non-null
            try {
                // The current time is taken before the file is read and used as the reference for
                // the age check. Example: with millisecs 86400000 and a timestamp 90000000 ms
                // earlier, timeSinceLoad exceeds the limit and the result is STALE. A timestamp
                // later than now gives a negative age and is treated as stale too.
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                //If loading was neither cancelled nor failed, read the playlist
                //unless it is older than millisecs.
                if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                    long timeSinceLoad = now - fileTask.timestamp;
                    if ((millisecs > 0) && (timeSinceLoad < 0 || timeSinceLoad > millisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null; //don't read() anything
                    } else {
                        // Only a fresh, uncancelled and non-failed load builds a playlist. A
                        // cancelled or failed loader returns null and leaves the status at
                        // LOADING, unless an exception set NOT_FOUND or ERROR_LOADING.
                        result = fileTask.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                        return result;
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Lets other components replace the playlist that ACTION_SAVE and ACTION_EXPAND will use next.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*
     * Saves a playlist.
     * Called from the handler for the ACTION_SAVE intent
     * (or, alternatively, from the handler for the ACTION_EXPAND intent).
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Bad input is reported with ERROR_SAVING and an error broadcast, and no loader is
        // created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is built around the playlist being saved and stored in fileTask, so a cancel
        // received during the save can reach it.
        fileTask = new Playlist.PlaylistLoader(playlist);
        if (fileTask == null) {
            return;
        }
        try {
            fileTask.save(this, filename);
            // SAVED is set before the saved broadcast, so a receiver that calls readStatus sees
            // the finished state.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastSaved = new Intent();
            broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastSaved.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcastSaved);
        } catch (IOException io) {
            io.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously on the worker thread, so a readStatus call from another
        // thread after setStatus returns sees the new value.
        SharedPreferences prefs = getPrefs(this);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    //Broadcasts an error together with the current status.
    private void broadcastError(String fname, String plid) {
        // The status extra tells receivers which step failed (loading, expanding, saving or a
        // cancel); file name and playlist id are added only when known.
        Intent broadcastError = new Intent();
        broadcastError.setAction(BROADCAST_ERROR);
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra(EXTRA_STATUS, status.name());
        if (fname != null) {
            broadcastError.putExtra(EXTRA_FILENAME, fname);
        }
        if (plid != null) {
            broadcastError.putExtra(EXTRA_PLAYLIST_ID, plid);
        }
        localBroadcastManager.sendBroadcast(broadcastError);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String fname) {
        if (playlist != null) {
            Intent broadcastLoaded = new Intent();
            broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the broadcast goes out, so receivers that call
            // getCurrentPlaylist get the one named in the intent.
            currentPlaylist = playlist;
            broadcastLoaded.putExtra(EXTRA_FILENAME, fname);
            broadcastLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastLoaded);
        }
    }

    private void broadcastPlaylistNotLoaded(String fname) {
        Intent broadcastNotLoaded = new Intent();
        broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loaded broadcast, this one carries the status, so receivers can tell a stale
        // file from a missing one or a read error.
        broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
        broadcastNotLoaded.putExtra(EXTRA_FILENAME, fname);
        localBroadcastManager.sendBroadcast(broadcastNotLoaded);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastExpanded = new Intent();
            broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
            // Setting the expanded list as current here is what ACTION_EXPAND depends on to
            // publish its result.
            currentPlaylist = playlist;
            broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastExpanded);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //A cancel request stops any running task and the service.
        if (intent != null) {
            // A cancel is handled here on the main thread because onHandleIntent runs requests one
            // after another and would reach the cancel only after the running request ends. The
            // flag and task states are checked by the worker, and stopSelf ends the service once
            // its queue is handled.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, including a cancel, still goes to IntentService so it is queued; a cancel
        // does nothing when it reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
