/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeps the result in a process-wide static playlist and reports each outcome through local
 * broadcasts. Every step records a PlaylistStatus in private shared preferences through setStatus,
 * so other components can check progress with readStatus and the is… helpers without binding to
 * the service. A load reads a saved playlist, checks its age and passes it to AudioService. An
 * expand builds a larger playlist from four string-array resources on top of the current one and
 * can go on to save it. Cancel intents are caught in onStartCommand on the main thread, so they
 * can flag the loader or expander that the worker thread is still using.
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
 * Loads, expands and saves the current playlist in the background.
 * 
*/
public class Audio597959_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is read by callers of getCurrentPlaylist.
     * It is replaced by setCurrentPlaylist and by a successful load or expand, and it is the
     * playlist that expand and save work from.
     */
    private static Playlist currentPlaylist;
    /**
     * True while a manager lives in this process; a busy status stored without one was left by a
     * process that died mid-request.
     */
    private static volatile boolean running = false;

    /**
     * Action names use this prefix while extra keys use EXTRA_PREFIX, so the two sets never
     * collide. getActionPrefix exposes this value to callers.
     */
    private static final String ACTION_PREFIX = "com.fendanor.ghostsoundsoffline.Audio597959.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.fendanor.ghostsoundsoffline.PlaylistManager.";

    /**
     * Default max age for a load intent that has no max-age extra. createLoadIntent always sets
     * zero, so this default applies only to load intents built some other way.
     */
    private static final long MILLISECS_IN_DAY = 86400000L;

	/**
	 * LOAD, EXPAND and SAVE are queued and handled in order by onHandleIntent. CANCEL is acted on
	 * at once in onStartCommand; when its queued copy reaches onHandleIntent, it matches no branch
	 * and does nothing.
	 */
	public static final String ACTION_LOAD =
	    ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_EXPAND =
	    ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_SAVE =
	    ACTION_PREFIX + "action.SAVE";
	
	public static final String ACTION_CANCEL =
	    ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * All broadcasts go through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
	    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED =
	    ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
	    ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
	    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_ERROR =
	    ACTION_PREFIX + "broadcast.ERROR";
    
    static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    
    static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";
    
    static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    /**
     * Resource ids of four string arrays, which expand reads together. An absent extra gives id 0.
     */
    static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    
    static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    /**
     * Ignored when the filename extra is an empty string. A missing filename still leads to a save
     * attempt, which savePlaylist turns into ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    static final String PREF_STATUS = "STATUS";
    
    /**
     * Status is kept in this private preferences file under PREF_STATUS.
     */
    private static final String PREFS_NAME = "com.fendanor.ghostsoundsoffline.Audio597959.PlaylistManager";
    
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set by a cancel intent and never cleared, so it stays true for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last value passed to setStatus. Broadcasts and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Creates the service with the name of its worker thread.
     */
	public Audio597959_PlaylistManager() {
		// The string becomes the name of the worker thread.
		super("Audio597959_PlaylistManager");
	}

    static Intent createLoadIntent(Context context, String filenameIn)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio597959_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filenameIn);
        // A max age of zero accepts a saved playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Copies the current status field into the broadcast, so callers set the status before
     * calling. A null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }    

    /**
     * Returns null when the loader is cancelled or fails, when the saved copy is too old, or on an
     * I/O error. When the loader fails without throwing, the status stays as the caller left it.
     * Age example: with a one-day limit of 86,400,000 ms and a playlist saved 90,000,000 ms ago,
     * age exceeds the limit, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String fileNameIn, long maxAgeMilliseconds) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (null == this.loader)
        {
            return null;
        }
        try {
            // Read before loading, so the time spent reading the file does not add to the age.
            long nowTime = System.currentTimeMillis();
            this.loader.load(this, fileNameIn);
            if (!this.loader.isCancelled() && !this.loader.isFailed())
            {
                final long loadTime = this.loader.timestamp;
                final long age = nowTime - loadTime;
                // A limit of zero or less turns off the age check. A timestamp in the future,
                // which gives a negative age, counts as stale.
                if (maxAgeMilliseconds > 0) {
                    if (age < 0 || age > maxAgeMilliseconds)
                    {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                }
                result = this.loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }
	
    /**
     * A stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException. With no stored value, the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREF_STATUS))
            {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        // A busy state is trusted only while an instance has set running. Otherwise it reads as
        // UNKNOWN, so the is… helpers below return false for it.
        if (!running && (result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING || result == PlaylistStatus.SAVING)) {
            result = PlaylistStatus.UNKNOWN;
        }
            
        return result;
    }
    
	static void setCurrentPlaylist(Playlist playlistIn)
	{
		Audio597959_PlaylistManager.currentPlaylist = playlistIn;
	}
	
	public static String getActionPrefix()
	{
	    return ACTION_PREFIX;
	}
	
	/**
	 * Null or empty input gives ERROR_SAVING without touching the loader. Success broadcasts SAVED
	 * with the filename, and an IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {                
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the field so a cancel intent can reach it. onDestroy leaves it alone while the
        // status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);

        if (this.loader == null)
        {
            return;
        }

        try {
            this.loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	static Playlist getCurrentPlaylist()
	{
        return Audio597959_PlaylistManager.currentPlaylist;
	}
	
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus localStatus = readStatus(context);
        return (localStatus == PlaylistStatus.LOADING)
                || (localStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus localStatus = readStatus(context);
        return (localStatus == PlaylistStatus.SAVING)
                || (localStatus == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.loader != null)
            {
                if (this.loader.isPending() || this.loader.isRunning())
                {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null)
        {
            if (this.expander.isPending() || this.expander.isRunning())
            {
                this.expander.cancel();
            }
        }
        running = false;
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {	    
		if (intent == null)
		{
            return;
		}
		
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filenameExtra =
            		intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMilliseconds =
            		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio597959_PlaylistManager.MILLISECS_IN_DAY);
            if (filenameExtra == null || "".equals(filenameExtra))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filenameExtra, null);
                return;
            }
            Playlist playlistResource = loadPlaylist(filenameExtra, maxAgeMilliseconds);
            // A cancel intent, a cancelled loader, or an expander cancelled earlier in this
            // instance turns the result into CANCELLED_LOADING.
            if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))
            {
                if (playlistResource == null)
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status that loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING if the loader failed without an exception.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filenameExtra);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
                else if (playlistResource != null)
	            {
	                Intent loadedIntent = new Intent();
	                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // Set before the broadcast, so receivers can fetch it through
	                // getCurrentPlaylist.
	                Audio597959_PlaylistManager.currentPlaylist = playlistResource;
	                loadedIntent.putExtra(EXTRA_FILENAME, filenameExtra);
	                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistResource.id);
	                this.broadcastManager.sendBroadcast(loadedIntent);
	            }                
            }
            else
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filenameExtra, null);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist existingPlaylist = Audio597959_PlaylistManager.currentPlaylist;
            if (existingPlaylist != null)
            {
            	final String existingPlaylistId = existingPlaylist.id;
                final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename also passes the empty-string test, so only an explicit ""
                // turns off the save.
                final boolean saveWhenFinished = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel that came before this request started skips building. The code still
                // reaches the expander check below, which may refer to an expander from an earlier
                // request.
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist.id);
                }
                else if (existingPlaylist != null)
                {
                    final Resources resources = this.getResources();
                    if (resources != null)
                    {
                        this.expander =
                            new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
                        if (this.expander != null)
                        {
                            // The four arrays are passed to the expander in this order: files,
                            // titles, descriptions, track types.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata is copied from the current playlist so the expanded one
                            // keeps the same author, artwork, description and language.
                            this.expander.author = existingPlaylist.author;
                            this.expander.artwork = existingPlaylist.artwork;
                            this.expander.description = existingPlaylist.description;
                            this.expander.language = existingPlaylist.language;
                            expandedPlaylist =
                                this.expander.expand(
                                files, titles, descriptions, trackTypes)
                            	.build();
                        }
                    }
                }                        
                // A cancel that arrives during expansion ends the request here, so the current
                // playlist is kept and no save happens.
                if (this.expander != null && this.expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylistId);
                    return;
                }
                if (expandedPlaylist != null)
                    {
	                setStatus(PlaylistStatus.EXPANDED);
	                expandedPlaylist.ownerClassName = existingPlaylist.ownerClassName;
	                AudioService.onPlaylistExpanded(existingPlaylist);
	                if (expandedPlaylist != null)
	                {
	                    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Swapped in before the broadcast, so receivers reading getCurrentPlaylist
	                    // see the expanded playlist.
	                    Audio597959_PlaylistManager.currentPlaylist = expandedPlaylist;
	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                    this.broadcastManager.sendBroadcast(broadcastIntent);
	                }
	                
	                if (saveWhenFinished)
	                {
	                    // Runs on the same worker thread, so the status moves from EXPANDED to
	                    // SAVING, then to SAVED or ERROR_SAVING.
	                    savePlaylist(expandedPlaylist, filename);
	                }                                
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, existingPlaylistId);
                }
            }
            else
            {
                // Expanding needs a current playlist, set by a load or by setCurrentPlaylist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            savePlaylist(Audio597959_PlaylistManager.currentPlaylist,
                         intent.getStringExtra(EXTRA_FILENAME));
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null)
                {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null)
                {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes to storage before it returns, so a readStatus call from another component sees
     * the new state at once.
     */
    private void setStatus(PlaylistStatus statusIn)
	{
		this.status = statusIn;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, statusIn.name());
                editor.commit();
            }
		}
	}
}
