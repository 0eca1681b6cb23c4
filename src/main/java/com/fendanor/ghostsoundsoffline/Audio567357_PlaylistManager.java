/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Callers start it with an action intent and listen
 * for the PLAYLIST_* or ERROR broadcasts, which carry the filename, playlist id or status name as
 * extras. Every step's status is written to shared preferences, so any component can ask whether
 * work is under way through the static status queries. The playlist last loaded or expanded is
 * kept in a static field that later expand and save requests read. A cancel intent is handled on
 * the main thread and sets flags that the worker checks between steps.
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

public class Audio567357_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.fendanor.ghostsoundsoffline.Audio567357.PlaylistManager.";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String EXTRA_PREFIX = "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_MANAGER_PREFS = "com.fendanor.ghostsoundsoffline.Audio567357.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Static, so it is shared by every service instance in the process and outlives each one;
	 * expand and save both start from whatever it holds.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader loader = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status persisted by updateStatus; broadcastError and the
	 * not-loaded broadcast read it for their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * True while a manager lives in this process; a busy status stored without one was left by a
	 * process that died mid-request.
	 */
	private static volatile boolean running = false;
	public Audio567357_PlaylistManager() {
		super("Audio567357_PlaylistManager");
	}
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio567357_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Returns the playlist only when it loaded and passed the age check; otherwise it returns null
	 * after persisting STALE, NOT_FOUND or ERROR_LOADING. If the loader ends cancelled or failed
	 * without an exception, no status is written here, and the stored status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) try {
			long currentMilliseconds = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				long fileAge = currentMilliseconds - loader.timestamp;
				// With a max age of 1000 ms, a file timestamped 1500 ms ago gives an age of 1500
				// and is STALE. A timestamp in the future gives a negative age and is also STALE.
				if (maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
					errorStatus = PlaylistStatus.STALE;
				} else {
					playlist = loader.createPlaylist(this);
					// FRESH is persisted before AudioService is told about the new playlist.
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e1) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		if (errorStatus != PlaylistStatus.UNKNOWN) updateStatus(errorStatus);
		return playlist;
	}
	static PlaylistStatus loadStatus(ContextWrapper ctxt) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = ctxt.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		// The stored string must be a PlaylistStatus name, because valueOf throws
		// IllegalArgumentException for any other value.
		if (preferences != null && preferences.contains(STATUS_KEY)) status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		// A busy status with no live service is one left behind by a process that died, so it is
		// reported as UNKNOWN.
		if (!running && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING)) status = PlaylistStatus.UNKNOWN;
		return status;
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		Audio567357_PlaylistManager.currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// Starts as ERROR_SAVING and becomes SAVED only when save returns without an IOException.
		// A null playlist, or a null or empty filename, therefore ends in ERROR_SAVING and an
		// error broadcast.
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
		if ((playlist != null && filename != null) && !("".equals(filename))) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) try {
				loader.save(this, filename);
				errorStatus = PlaylistStatus.SAVED;
				updateStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (errorStatus != PlaylistStatus.SAVED) {
			updateStatus(errorStatus);
			broadcastError(filename, null);
		}
		return;
	}
	static boolean isLoading(ContextWrapper ctxt) {
		PlaylistStatus status = loadStatus(ctxt);
		// Expansion also counts as loading here.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = loadStatus(ctxt);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isBusy(ContextWrapper ctxt) {
		PlaylistStatus status = loadStatus(ctxt);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				// commit writes synchronously, so a status query made right after this call
				// already sees the new value.
				editor.commit();
			}
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// The loader is marked cancelled only while it is loading or saving, and not while the
		// status is SAVING.
		if (((status != PlaylistStatus.SAVING) && (loader != null)) && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();
		// Cleared so that loadStatus treats any busy status still stored as stale.
		running = false;
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		int resFilesId, resTitlesId, resDescriptionsId, resTrackTypesId;
		Resources resources;
		String action, filename, existingPlaylistId;
		long maxAgeMilliseconds;
		Playlist existingPlaylist;
		Playlist expandedPlaylist;
		boolean saveExpandedPlaylist;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so even a rejected request
				// passes through that status.
				updateStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the age limit is 86,400,000 ms, which is 24 hours.
				maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || ("".equals(filename))) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
				// The expander check can see an expander left by an earlier expand request handled
				// by this same instance.
				if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static current playlist is replaced before the loaded broadcast goes
						// out, so receivers that call getCurrentPlaylist get the new one.
						Audio567357_PlaylistManager.currentPlaylist = loadedPlaylist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				} else {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This carries the status that loadPlaylist persisted, such as STALE or
					// NOT_FOUND.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				existingPlaylistId = null;
				// Expansion needs a playlist already set by an earlier load or by
				// setCurrentPlaylist; without one it fails at once with ERROR_EXPANDING and no
				// playlist id.
				existingPlaylist = Audio567357_PlaylistManager.currentPlaylist;
				if (existingPlaylist != null) {
					existingPlaylistId = existingPlaylist.id;
					expandedPlaylist = null;
					resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty-string test, so only the boolean
					// extra decides; savePlaylist then rejects the null name with ERROR_SAVING.
					saveExpandedPlaylist = ((! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, existingPlaylistId);
					return;
				}
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylist.id);
				} else if ((existingPlaylist != null) && (resources = getResources()) != null) {
					expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
					if (expander != null) {
						// The four resource arrays are read as parallel lists of files, titles,
						// descriptions and track types.
						String[] streamFiles = resources.getStringArray(resFilesId);
						String[] streamTitles = resources.getStringArray(resTitlesId);
						String[] streamDescriptions = resources.getStringArray(resDescriptionsId);
						String[] trackTypes = resources.getStringArray(resTrackTypesId);
						// The expander copies the existing playlist's metadata so that the built
						// playlist keeps it.
						expander.description = existingPlaylist.description;
						expander.author = existingPlaylist.author;
						expander.category = existingPlaylist.category;
						expander.artwork = existingPlaylist.artwork;
						expandedPlaylist = expander.expand(streamFiles, streamTitles, streamDescriptions, trackTypes).build();
					}
				}
				if ((expander != null) && (expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					expandedPlaylist.ownerClassName = existingPlaylist.ownerClassName;
					// AudioService receives the existing playlist before the static current
					// playlist is swapped for the expanded one.
					AudioService.onPlaylistExpanded(existingPlaylist);
					if (expandedPlaylist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio567357_PlaylistManager.currentPlaylist = expandedPlaylist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}
					// Saving happens after the expanded broadcast, so the stored status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveExpandedPlaylist) savePlaylist(expandedPlaylist, filename);
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, existingPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static current playlist holds at the moment this request is
				// handled.
				updateStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = Audio567357_PlaylistManager.currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
		return;
	}
	private void broadcastError(String filename, String existingPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so each caller calls updateStatus before this method to
		// report the right failure.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (existingPlaylistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, existingPlaylistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		String action;
		if ((intent != null) && (ACTION_CANCEL.equals(action = intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed to the superclass and queued, and onHandleIntent
		// ignores it when it is reached.
		return super.onStartCommand(intent, flags, startId);
	}
}
