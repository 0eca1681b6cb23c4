/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, driven by action intents, and reports each outcome through local broadcasts. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, so other components
 * can poll it through readStatus and the isLoading, isExpanding and isSaving helpers. A static
 * last playlist links the actions: a successful load stores it, expand reads it and replaces it
 * with the expanded result, and save writes it out. Cancel requests bypass the queue in
 * onStartCommand, flagging the current loader and expander and stopping the service.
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

public class Audio533215_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX  =
		"com.fendanor.ghostsoundsoffline.Audio533215.PlaylistManager.";
	private static final String EXTRA_PREFIX   =
		"com.fendanor.ghostsoundsoffline.PlaylistManager.extra.";
	private static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";
	private static final String B_FILENAME    = EXTRA_PREFIX + "FILENAME";
	private static final String B_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * The broadcast actions and the extras below are package-visible so receivers in this package
	 * can match them.
	 */
	static final String BROADCAST_PREFIX =
		ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String B_PLAYLIST_ID   = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String B_STATUS        = EXTRA_PREFIX + "STATUS";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String B_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String B_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String B_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + 
		"DESCRIPTIONS_RES_ID";
	private static final String B_TRACK_TYPES_RES_ID = EXTRA_PREFIX + 
		"TRACK_TYPES_RES_ID";
	private static final String B_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + 
		"SAVE_AFTER_EXPANDING";
	private static final String SP_NAME      =
		"com.fendanor.ghostsoundsoffline.Audio533215.PlaylistManager";
	private static final String SP_KEY_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these on the worker thread; each LOAD or SAVE replaces the loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives any one service instance: set by a successful load or expand and by
	 * setLastPlaylist, and used as the input to EXPAND and SAVE.
	 */
	private static Playlist lastPlaylist;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast report its name,
	 * and onDestroy checks it to leave a save running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL intent in onStartCommand; nothing here clears it, so it stays set for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * True while a manager lives in this process; a busy status stored without one was left by a
	 * process that died mid-request.
	 */
	private static volatile boolean running = false;

	public Audio533215_PlaylistManager()
	{
		super(Audio533215_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the stored playlist is
	 * accepted however old; without this extra, onHandleIntent would default to one day (86400000
	 * ms).
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = 
			new Intent(ACTION_LOAD, null, context, 
					Audio533215_PlaylistManager.class);
		intent.putExtra(B_FILENAME, playlistFilename);
		intent.putExtra(B_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader finished without being cancelled or failing and
	 * its timestamp is recent enough; then it sets FRESH and notifies AudioService. Stale, missing
	 * and unreadable files set STALE, NOT_FOUND and ERROR_LOADING and return null. A cancelled or
	 * failed loader also returns null and leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(final String localFilename, 
			final long maxStalenessMillisecs)
	{
		Playlist result = null;
		
		this.playlistLoader = new Playlist.PlaylistLoader();
	
		if (this.playlistLoader != null)
		{
			try
			{
				// Taken before load, so the time spent reading the file does not count toward its
				// age.
				long currTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, localFilename);

				if (!playlistLoader.isCancelled() &&
					!playlistLoader.isFailed())
				{
					long stalenessMillisecs = 
						currTimeMillis - playlistLoader.timestamp;
					
					// A max age of zero or less accepts any age; otherwise staleness must lie in
					// 0..max, so a timestamp in the future counts as stale. Example: with max
					// 86400000, a timestamp 3600000 ms before now gives staleness 3600000, which
					// is FRESH, while one 90000000 ms old is STALE.
					if (maxStalenessMillisecs <= 0 || 
						(stalenessMillisecs >= 0 && 
						stalenessMillisecs <= maxStalenessMillisecs))
					{
						result = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file is told apart from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	/**
	 * Reads the status written by setStatus and falls back to UNKNOWN when none is stored; valueOf
	 * throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper CONTEXT)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = CONTEXT.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(SP_KEY_STATUS))
		{
			String statusAsString = prefs.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusAsString);
		}
		
		if (!running && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING))
		{
			status = PlaylistStatus.UNKNOWN;
		}
		
		return status;
	}

	public static String getActionPrefix()
	{
		return(ACTION_PREFIX);
	}
	
	/**
	 * Lets other components set the playlist that EXPAND and SAVE act on.
	 */
	static void setLastPlaylist(Playlist playlist)
	{
		Audio533215_PlaylistManager.lastPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * with an error broadcast. Otherwise the playlist is wrapped in a new loader, which also
	 * replaces playlistLoader, and written out. Success sets SAVED and broadcasts the filename,
	 * while an IOException falls through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String localFilename)
	{
		boolean ok = true;
		
		if (playlist == null || localFilename == null || "".equals(localFilename))
		{
			ok = false;
		}
		else
		{
			// While the status is SAVING, onDestroy does not mark this loader cancelled mid-write.
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
	
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, localFilename);
					
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.putExtra(B_FILENAME, localFilename);
					broadcaster.sendBroadcast(intent);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					ok = false;
				}
			}
		}
		
		if (!ok)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(localFilename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component right afterwards
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(SP_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed or was cancelled;
	 * the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Audio533215_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio533215_PlaylistManager.B_STATUS, status.name());
		
		if (filename != null)
		{
			intent.putExtra(Audio533215_PlaylistManager.B_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(Audio533215_PlaylistManager.B_PLAYLIST_ID, playlistId);
		}
		
		
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist()
	{
		return(lastPlaylist);
	}

	static boolean isExpanding(final ContextWrapper CONTEXT)
	{
		return(Audio533215_PlaylistManager.readStatus(CONTEXT) == 
			   PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report busy during an
	 * expand.
	 */
	static boolean isLoading(final ContextWrapper CONTEXT)
	{
		PlaylistStatus status = Audio533215_PlaylistManager.readStatus(CONTEXT);
		
		return(status == PlaylistStatus.LOADING || 
			   status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper CONTEXT)
	{
		PlaylistStatus status = Audio533215_PlaylistManager.readStatus(CONTEXT);
		
		return(status == PlaylistStatus.SAVING || 
			   status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before any intent is handled, so readStatus accepts the busy statuses written from
		// now on.
		running = true;

		this.broadcaster = LocalBroadcastManager.getInstance(this); 
	}
	

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone so the write is not abandoned halfway; any other
		// running or pending loader only has its state flagged.
		if (this.status != PlaylistStatus.SAVING && playlistLoader != null && 
			(playlistLoader.isRunning() || playlistLoader.isPending()))
		{
			// mark the running load as cancelled
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.playlistExpander != null && 
			(this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}

		// Cleared so that readStatus maps any leftover busy status to UNKNOWN once no manager is
		// alive.
		running = false;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String ACTION = intent.getAction();

			if (ACTION_LOAD.equals(ACTION))
			{
				// Set before the filename is checked, so pollers see the request as busy at once.
				setStatus(PlaylistStatus.LOADING);

				final String LOCAL_FILENAME = intent.getStringExtra(B_FILENAME);
				// A missing extra means a one-day limit (86400000 ms); createLoadIntent passes 0
				// for no limit.
				final long MAX_STALENESS_MILLISECS = 
					intent.getLongExtra(
						B_MAX_AGE_MILLISECS, 
						86400000L);
				
				if (LOCAL_FILENAME == null || "".equals(LOCAL_FILENAME))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(LOCAL_FILENAME, null);
				}
				else
				{
					Playlist playlist = this.loadPlaylist(
							LOCAL_FILENAME, 
							MAX_STALENESS_MILLISECS);
					
					// Cancellation wins over any result, so a playlist loaded just before a cancel
					// is reported as CANCELLED_LOADING even though loadPlaylist has already passed
					// it to AudioService.
					if (this.cancelled || 
						(playlistLoader != null && 
						 playlistLoader.isCancelled()) || 
						 (playlistExpander != null && 
						 playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(LOCAL_FILENAME, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent intent1 = new Intent();
							intent1.setAction(BROADCAST_PLAYLIST_LOADED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers that call getLastPlaylist
							// see the new playlist.
							Audio533215_PlaylistManager.lastPlaylist = playlist;
							
							intent1.putExtra(B_FILENAME, LOCAL_FILENAME);
							intent1.putExtra(B_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intent1);
						}
					}
					else
					{
						// The status reported here is STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING when the loader itself reported failure.
						Intent intent1 = new Intent();
						intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						intent1.putExtra(B_STATUS, status.name());
						intent1.putExtra(B_FILENAME, LOCAL_FILENAME);
						broadcaster.sendBroadcast(intent1);
					}
				}
			}
			else if (ACTION_EXPAND.equals(ACTION))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;

				// Expanding needs an earlier playlist; without one it fails with ERROR_EXPANDING
				// and an error broadcast that carries neither a filename nor an id.
				if (Audio533215_PlaylistManager.lastPlaylist != null)
				{
					// Captured now because lastPlaylist is replaced by the expanded playlist
					// before the result is broadcast.
					final String PLAYLIST_ID = Audio533215_PlaylistManager.lastPlaylist.id;
					
					// All four resource ids default to 0, which names no resource, so callers must
					// supply each one for getStringArray to succeed.
					final int FILES_RES_ID  = 
						intent.getIntExtra(B_FILES_RES_ID, 0);
					
					final int TITLES_RES_ID = 
						intent.getIntExtra(B_TITLES_RES_ID, 0);

					final int DESCRIPTIONS_RES_ID = 
						intent.getIntExtra(B_DESCRIPTIONS_RES_ID, 0);
					final int TRACK_TYPES_RES_ID =
						intent.getIntExtra(
								B_TRACK_TYPES_RES_ID, 0);

					final String LOCAL_FILENAME = intent.getStringExtra(B_FILENAME);
					// Saving is requested only by a non-empty filename together with a true flag;
					// a null filename passes the first test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean SAVE_AFTER_EXPANDING = !"".equals(LOCAL_FILENAME)
														 && intent.getBooleanExtra
																	(B_SAVE_AFTER_EXPANDING,
																	false);

					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, 
									   Audio533215_PlaylistManager.lastPlaylist.id);
					}
					else if (Audio533215_PlaylistManager.lastPlaylist != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							// The expander starts from the last playlist's id and title and copies
							// its author, website, description and artwork, then expands the four
							// parallel resource arrays into a new playlist.
							this.playlistExpander = 
								new Playlist.PlaylistExpander(
										Audio533215_PlaylistManager.lastPlaylist.id,
										Audio533215_PlaylistManager.lastPlaylist.title);
							
							if (this.playlistExpander != null)
							{
								String [] files = res.getStringArray(
										FILES_RES_ID);
								String [] titles = res.getStringArray(
										TITLES_RES_ID);
								String [] descriptions = 
									res.getStringArray(DESCRIPTIONS_RES_ID);
								String [] trackTypes = 
									res.getStringArray(TRACK_TYPES_RES_ID);
								this.playlistExpander.author = 
										Audio533215_PlaylistManager.lastPlaylist.author;
								this.playlistExpander.website = Audio533215_PlaylistManager.lastPlaylist.website;
								this.playlistExpander.description = Audio533215_PlaylistManager.lastPlaylist.description;
								this.playlistExpander.artwork = Audio533215_PlaylistManager.lastPlaylist.artwork;
								playlist = this.playlistExpander.expand(
										files,
										titles,
										descriptions,
										trackTypes
										).build();
							}
						}
					}

					// Checked after expanding because onStartCommand can cancel the expander while
					// expand runs on this thread.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, PLAYLIST_ID);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded copy keeps the previous owner class name, and AudioService
						// is notified with the previous playlist before lastPlaylist is swapped
						// for the expanded one.
						playlist.ownerClassName = Audio533215_PlaylistManager.lastPlaylist.ownerClassName;
						AudioService.onPlaylistExpanded(
								Audio533215_PlaylistManager.lastPlaylist);
						
						if (playlist != null)
						{
							Intent intent1 = new Intent();
							intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							Audio533215_PlaylistManager.lastPlaylist = playlist;
							intent1.putExtra(B_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(intent1);
						}

						// Saving comes after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						if (SAVE_AFTER_EXPANDING)
						{
							this.savePlaylist(playlist, LOCAL_FILENAME);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, PLAYLIST_ID);

					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(ACTION))
			{
				// savePlaylist sets SAVING again for a valid request; a null lastPlaylist yields
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				this.savePlaylist(
						Audio533215_PlaylistManager.lastPlaylist, 
						intent.getStringExtra(B_FILENAME));
			}
			else if (ACTION_CANCEL.equals(ACTION))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
	 * expander that the worker thread is still running. stopSelf then leads to onDestroy, and the
	 * intent is still passed on to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				
				if (playlistLoader != null)
				{
					// Only the state is set; loadPlaylist and onHandleIntent see it through
					// isCancelled once load returns.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (this.playlistExpander != null)
				{
					this.playlistExpander.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		return(super.onStartCommand(intent, flags, startId));
	}
}
