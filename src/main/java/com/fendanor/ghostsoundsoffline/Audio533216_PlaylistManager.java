/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A CANCEL request is acted on at once in
 * onStartCommand on the main thread, by flagging the loader and expander that the worker thread is
 * using. The current playlist sits in a static field. LOAD fills it, EXPAND reads it and replaces
 * it with the expanded result, and SAVE writes it to a file, so EXPAND and SAVE depend on an
 * earlier LOAD or setLoadedPlaylist. Every status change is also written to shared preferences, so
 * other components can query progress through the static getStatus helpers.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio533216_PlaylistManager extends IntentService {

    /**
     * The worker thread writes loader, expander and status, and onStartCommand and onDestroy read
     * them on the main thread, which is why these fields are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance and is the same object that getLoadedPlaylist
     * and setLoadedPlaylist expose to other classes.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set by a CANCEL request; after that, the LOAD and EXPAND branches report a cancelled result.
     */
    private volatile boolean cancelled = false;
    /**
     * True while a manager lives in this process; a busy status stored without one was left by a
     * process that died mid-request.
     */
    private static volatile boolean running = false;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

	public Audio533216_PlaylistManager() {
		// The name passed to IntentService labels its worker thread.
		super("Audio533216_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING, so a save that is in
        // progress is not flagged when the service is torn down.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        running = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here rather than in onHandleIntent, because the worker thread may
            // be busy with the very request that is being cancelled. The intent is still passed to
            // super below and is queued, but onHandleIntent does nothing with it.
            if (CANCEL.equals(action)) {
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

    /**
     * Creates an intent for the LOAD action with the given filename.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        // Sends a max age of 0, which loadPlaylist treats as no age limit.
        Intent intent = new Intent(LOAD, null, ctx, Audio533216_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handles LOAD action. Sources (and loads) the playlist but doesn't
     * expand it.
     * @see IntentService
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is captured before loading, so elapsed is measured from when the
                // request began, not from when the file finished reading.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // For example, if timestamp is 1000 ms earlier than now and maxAge is 500, the
                    // result is STALE. A negative elapsed value, meaning timestamp lies in the
                    // future, is also treated as stale.
                    final long elapsed = now - loader.timestamp;
                    // A max age of zero or less skips the freshness check entirely.
                    if (maxAgeMilliseconds > 0 && (elapsed < 0 || elapsed > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // This local shadows the static field; the static copy is set only in
                    // onHandleIntent, after the cancellation check.
                    final Playlist loadedPlaylist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                    return loadedPlaylist;
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // When the loader ends cancelled or failed, no status is set here, so the status stays
        // LOADING as onHandleIntent set it.
        return null;
    }

    /**
     * Handles SAVE action. Saves the given playlist to the given file and
     * broadcasts the result.
     *
     * @see IntentService
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        // An empty or missing target, or no playlist, is reported as ERROR_SAVING without creating
        // a loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader exists, so onDestroy sees this status and leaves the
        // save's loader unflagged.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                Playlist loadedPlaylist = null;
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after loading and wins over success, so a playlist that
                // loaded but was cancelled is neither stored nor announced. AudioService has,
                // however, already been notified inside loadPlaylist.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The class name is used because the local variable of the same name shadows
                    // the static field.
                    Audio533216_PlaylistManager.loadedPlaylist = loadedPlaylist;
                    broadcast.putExtra(FILENAME, filename);
                    broadcast.putExtra(PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(STATUS, status.name());
                    broadcast.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }

            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is copied into a local, so a setLoadedPlaylist call made
                // during expansion does not change the source mid-run.
                final Playlist sourcePlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                if (sourcePlaylist != null) {
                    final String sourcePlaylistId = sourcePlaylist.id;
                    // A missing extra gives 0, which is not a valid resource id, so getStringArray
                    // would throw Resources.NotFoundException. Callers must therefore supply all
                    // four ids.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // A null filename still passes the emptiness test. For example, FILENAME
                    // absent with SAVE_AFTER_EXPANDING true leads to savePlaylist, which then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander keeps the source id and path, and the metadata below is
                            // copied so the built playlist carries the same name, author, genre
                            // and owner.
                            expander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id, sourcePlaylist.sourcePath);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(typesResId);
                                expander.name = sourcePlaylist.name;
                                expander.author = sourcePlaylist.author;
                                expander.genre = sourcePlaylist.genre;
                                expander.owner = sourcePlaylist.owner;
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked after expansion because a CANCEL handled on the main thread during
                    // expand() flags this expander.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // ownerClassName is not passed to the expander, so it is copied onto the
                        // built playlist here.
                        expandedPlaylist.ownerClassName = sourcePlaylist.ownerClassName;
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // No local loadedPlaylist is in scope in this branch, so this replaces
                            // the static field. Later SAVE and EXPAND requests then use the
                            // expanded playlist.
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners receive
                        // EXPANDED before SAVED or ERROR, and the status moves from EXPANDED to
                        // SAVING and then to the save's outcome.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is in the static field when this request is handled,
                // which may be an expanded one from an earlier EXPAND.
                savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME));
            } else if (CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory status is updated first because broadcastError reads this field.
        status = newStatus;

        SharedPreferences pref = getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the new value is persisted before this method
                // returns and before the broadcast that follows.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            // valueOf throws on a string that is not a constant name; the only writer shown,
            // setStatus, stores name() values.
            result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        // Because running is per-process, a busy status left by a process that was killed reads as
        // UNKNOWN. For example, a stored LOADING read after a restart, with no manager yet
        // created, returns UNKNOWN.
        if (!running && (result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING || result == PlaylistStatus.SAVING)) {
            result = PlaylistStatus.UNKNOWN;
        }
        return result;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        // Relies on getStatus, so a stale LOADING or EXPANDING from a dead process counts as not
        // busy.
        PlaylistStatus loadingStatus = getStatus(ctx);
        return loadingStatus == PlaylistStatus.LOADING ||
                loadingStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus loadingStatus = getStatus(ctx);
        return loadingStatus == PlaylistStatus.SAVING ||
                loadingStatus == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        // Prefixes action and broadcast names only; the extra keys below use their own fixed
        // strings.
        return "com.fendanor.ghostsoundsoffline.Audio533216.PlaylistManager.";
    }

    private void broadcastError(String filename, String plId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Always includes the current status, so callers set the failure status before calling
        // this helper.
        broadcast.putExtra(STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME, filename);
        }
        if (plId != null) {
            broadcast.putExtra(PLAYLIST_ID, plId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * getActionPrefix is a static method that returns a constant, so these initializers can call
     * it even though it is declared above them.
     */
    private static final String LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String CANCEL =
            getActionPrefix() + "action.CANCEL";

    static final String FILENAME =
            "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME";
    static final String FILES_RES_ID =
            "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID =
            "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID =
            "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID =
            "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING =
            "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String MAX_AGE_MILLISECS =
            "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String PLAYLIST_ID =
            "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.PLAYLIST_ID";
    static final String STATUS =
            "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.STATUS";

    static final String PLAYLIST_LOADED_BROADCAST =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_EXPANDED_BROADCAST =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_SAVED_BROADCAST =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_ERROR_BROADCAST =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * The shared-preferences file that holds the single STATUS entry written by setStatus and read
     * by getStatus.
     */
    static final String PREF =
            "com.fendanor.ghostsoundsoffline.Audio533216.PlaylistManager";

}
