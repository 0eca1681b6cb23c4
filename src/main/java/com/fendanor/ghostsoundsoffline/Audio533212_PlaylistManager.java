/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome to in-app receivers through local broadcasts. A load reads a playlist file,
 * rejects it if it is older than an allowed age, and keeps the result in a static slot that later
 * expand and save requests read. An expand builds a larger playlist from four string-array
 * resources and may then save it. Every step records a status both in memory and in shared
 * preferences, so other components can poll it through the static status readers. A cancel request
 * flags the running work from the main thread and stops the service.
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

public class Audio533212_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from this prefix, so they stay unique to this
     * component.
     */
    private static final String ACTION_PREFIX = "com.fendanor.ghostsoundsoffline.Audio533212.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Updated only through setStatus. Broadcasts read it, so a status must be set before its
     * broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set from the main thread by a cancel request and read on the worker thread. Nothing in this
     * class clears it, so for the rest of this instance's life a later load reports a cancelled
     * load, and a later expand reports a cancelled expand.
     */
    private volatile boolean cancelled;
    /**
     * The loader for the current load or save. It is replaced on each request and cancelled from
     * other threads by setting its state.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Kept after an expand finishes, so onDestroy and cancel requests may still see the previous
     * expander.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * True while a manager lives in this process; a busy status stored without one was left by a
     * process that died mid-request.
     */
    private static volatile boolean running = false;

    // the action prefix without its trailing dot
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.'));
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so a loaded or expanded playlist outlives a single service instance within the
     * process. It is the input for expand and save requests.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * A max age of 0 turns the staleness check in loadPlaylist off, so any readable file is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filen) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio533212_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filen);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio533212_PlaylistManager() {
        super("Audio533212_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets readStatus tell a live busy status from one left behind when the process died.
        running = true;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone. Only a load that is still running or pending is
        // cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        running = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so it can flag work that the worker thread is still doing
        // in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id stops the service even if other requests are still
            // queued.
            stopSelf();
        }
        // The cancel intent is still queued, but onHandleIntent does nothing for that action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String fname = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing, the age limit defaults to one day (86400000 ms).
            final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 86400000L
            );

            if (fname == null || "".equals(fname)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fname, null);
                return;
            }

            final Playlist pl = loadPlaylist(fname, maxAgeMillis);
            // && binds tighter than ||, so the load counts as cancelled if the flag is set, or if
            // the loader or expander reports that it was cancelled.
            if (cancelled || playlistFile != null && playlistFile.isCancelled()
                    || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fname, null);
                return;
            }

            if (pl != null) {
                Intent newIntent = new Intent();
                if (pl != null) {
                    newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Published before the broadcast, so receivers can fetch the playlist through
                    // getLoadedPlaylist.
                    loadedPlaylist = pl;
                    newIntent.putExtra(EXTRA_FILENAME, fname);
                    newIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(newIntent);
                }
            } else {
                Intent newIntent = new Intent();
                newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status that loadPlaylist left behind: STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING if the loader failed without throwing.
                newIntent.putExtra(EXTRA_STATUS, status.name());
                newIntent.putExtra(EXTRA_FILENAME, fname);
                broadcastManager.sendBroadcast(newIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expanding needs an earlier successful load. If nothing is loaded, expPlaylist stays
            // null and the request ends as ERROR_EXPANDING.
            Playlist playlist = loadedPlaylist;

            String playlistId = null;
            Playlist expPlaylist = null;
            String filen = null;
            boolean saveAfterExpanding = false;

            if (playlist != null) {
                playlistId = playlist.id;

                // A missing resource id defaults to 0, which the getStringArray calls below would
                // be given as it stands.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filen = intent.getStringExtra(EXTRA_FILENAME);

                // An empty file name turns saving off. A null name still reads the flag, and
                // savePlaylist then reports ERROR_SAVING.
                if (!("".equals(filen))) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    expPlaylist = null;
                } else if (playlist != null) {
                    final String[] files, titles, descriptions;
                    final String[] trackTypes;

                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            // These fields are copied from the loaded playlist so the expanded
                            // playlist keeps its folder, title, extension and source.
                            expander.folder = playlist.folder;
                            expander.title = playlist.title;
                            expander.extension = playlist.extension;
                            expander.source = playlist.source;

                            expPlaylist = expander.expand(
                                    files, titles, descriptions, trackTypes
                            ).build();
                        }
                    }
                }
            }

            // Checked after expansion returns, so a cancel that arrives mid-expand wins over any
            // result that was built.
            if (playlist != null && expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The owner class name is carried over from the loaded playlist to the expanded
                // one.
                expPlaylist.ownerClassName = playlist.ownerClassName;
                AudioService.onPlaylistExpanded(playlist);
                if (expPlaylist != null) {
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expPlaylist;
                    newIntent.putExtra(EXTRA_PLAYLIST_ID, expPlaylist.id);
                    broadcastManager.sendBroadcast(newIntent);
                }
                // The save runs on this same worker thread, so status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expPlaylist, filen);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

        } else if (ACTION_SAVE.equals(action)) {
            // The save uses whatever playlist the static slot holds now, which may be the result
            // of a load or of an expand.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else ACTION_CANCEL.equals(action);
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough. Otherwise it returns null
     * and records why in the status. Example: timestamp 1000, now 5000, max age 3000 gives an age
     * of 4000, which is over the limit, so the result is STALE. A timestamp later than now gives a
     * negative age, which is STALE too.
     */
    private Playlist loadPlaylist(String fname, long maxAgeMillis) {
        Playlist pl = null;
        PlaylistStatus error = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The current time is taken before loading, so the age is measured from when the
                // request started.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistFile.load(this, fname);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    final long playlistAge = currentTimeMillis - playlistFile.timestamp;
                    // A max age of zero or less skips the check entirely.
                    if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        pl = null;
                    } else {
                        pl = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of it.
                error = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }
        }
        // Applied last, so an exception's status replaces the LOADING status set by the caller.
        if (error != null) {
            setStatus(error);
        }
        return pl;
    }

    /**
     * A null playlist, or a null or empty file name, is rejected before any file is touched.
     */
    private void savePlaylist(Playlist playlist, String filen) {
        if (playlist == null || filen == null || "".equals(filen)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filen, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the load loader in the shared field. Because status is SAVING here, onDestroy
        // will not cancel it.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) return;

        try {
            playlistFile.save(this, filen);

            setStatus(PlaylistStatus.SAVED);

            Intent newIntent = new Intent();
            newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.putExtra(EXTRA_FILENAME, filen);

            broadcastManager.sendBroadcast(newIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filen, null);
        }
    }

    /**
     * The field is set before the preference is written, so a broadcast sent right after this call
     * carries the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status together with whichever identifiers are not null, so callers must
     * call setStatus first.
     */
    private void broadcastError(String filen, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (filen != null) newIntent.putExtra(EXTRA_FILENAME, filen);
        if (playlistId != null) newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(newIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null until a load or expand succeeds, or until setLoadedPlaylist stores a value.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }
        // A busy status with no live manager in this process cannot be in progress, so it is
        // reported as UNKNOWN instead.
        if (!running && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING
                || status == PlaylistStatus.SAVING)) {
            status = PlaylistStatus.UNKNOWN;
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Like the other helpers, this reads the status through readStatus, so a busy status left by a
     * process that died counts as false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
