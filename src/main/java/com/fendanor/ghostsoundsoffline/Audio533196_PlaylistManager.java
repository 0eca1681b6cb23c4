/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. LOAD reads a stored playlist and may reject it as
 * stale; EXPAND rebuilds the static current playlist from four string-array resources and can save
 * the result; SAVE writes the current playlist to a file. Each step records a PlaylistStatus in
 * SharedPreferences through setStatus, which the static query methods read back for other
 * components. CANCEL is handled on the main thread in onStartCommand, which flags the active
 * loader or expander so the worker's checks after each step report cancellation.
 */
package com.fendanor.ghostsoundsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio533196_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus, kept in memory as well as in preferences; broadcastError and
	 * the not-loaded broadcast put its name in their extras.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a service instance; LOAD and EXPAND replace it, setCurrentPlaylist
	 * sets it from outside, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL in onStartCommand and not cleared here, so it holds for the rest of
	 * this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * True while a manager lives in this process; a busy status stored without one was left by a
	 * process that died mid-request.
	 */
	private static volatile boolean running = false;

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.action.LOAD", null, context, Audio533196_PlaylistManager.class);
		intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the age check in loadPlaylist, so a stored playlist of any age
		// is accepted.
		intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the built playlist, or null when the load is cancelled, failed, stale, missing or
	 * unreadable. Stale, missing and unreadable set STALE, NOT_FOUND or ERROR_LOADING; a cancelled
	 * or failed load leaves the status as it was.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long time = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}
				// age of the stored playlist
				time = time - loader.timestamp;
				// Example: stored at 10000, now 15000 and max 3000 give an age of 5000, which is
				// stale; a negative age, from a timestamp later than now, is stale too.
				if (maxAgeMillis > 0L && (time < 0L || time > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the playlist is returned and broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException notFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextwrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextwrapper.getSharedPreferences("com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		// LOADING, EXPANDING and SAVING read as UNKNOWN when no manager runs, so isLoading,
		// isExpanding and isSavingOrExpanding then return false.
		if (!running && (result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING || result == PlaylistStatus.SAVING)) {
			result = PlaylistStatus.UNKNOWN;
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException ends in ERROR_SAVING and an
	 * error broadcast carrying the file name; success sets SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		PlaylistStatus playlistStatus = PlaylistStatus.ERROR_SAVING;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", fileName);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
			}
		}
		setStatus(playlistStatus);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus playliststatus) {
		status = playliststatus;
		SharedPreferences preferences = getSharedPreferences("com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", playliststatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so setStatus must run first; the file name and playlist id extras
	 * are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextwrapper) {
		return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextwrapper) {
		PlaylistStatus playlistStatus = getStatus(contextwrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
		PlaylistStatus playlistStatus = getStatus(contextwrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	public Audio533196_PlaylistManager() {
		super("Audio533196_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		// Local broadcasts stay inside this process; receivers must register with the same
		// LocalBroadcastManager.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left to finish; only one still loading is marked cancelled,
		// and a running expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && loader.isLoading()) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && expander.isRunning()) {
			expander.cancel();
		}
		running = false;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME");
				// Without the extra a fixed nonzero default age applies; createLoadIntent always
				// sets 0.
				long maxAgeMillis = intent.getLongExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// Cancellation is checked after loading and wins over any result, so a playlist
				// loaded just before a cancel is discarded.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						intent = new Intent();
						intent.setAction("com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers calling getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", fileName);
						intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(intent);
					}
					return;
				}
				intent = new Intent();
				intent.setAction("com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
				// when the loader failed.
				intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.STATUS", status.name());
				intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", fileName);
				broadcaster.sendBroadcast(intent);
				return;
			}
			if ("com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// Each of the four resource ids must name a string array; all four arrays go
					// to the expander together.
					int filesResId = intent.getIntExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFileName = intent.getStringExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding;
					// Saving needs the flag and a file name other than ""; a missing name passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(saveFileName) && intent.getBooleanExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = true;
					} else {
						saveAfterExpanding = false;
					}
					Playlist playlist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a CANCEL or onDestroy can stop it while expand
							// runs.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander1 = expander;
								expander1.title = sourcePlaylist.title;
								expander1.artwork = sourcePlaylist.artwork;
								expander1.description = sourcePlaylist.description;
								expander1.category = sourcePlaylist.category;
								playlist = expander1.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// A cancel during expansion wins over its result, as in LOAD.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist keeps the owner of the playlist it replaces.
						playlist.ownerClassName = sourcePlaylist.ownerClassName;
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (playlist != null) {
							intent = new Intent();
							intent.setAction("com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(intent);
						}
						// Saving comes after the expanded broadcast, so the stored status moves on
						// from EXPANDED to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so the error carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent reaches the worker.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME"));
			} else {
				"com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.action.CANCEL".equals(action);
				// Other actions, CANCEL among them, do nothing on the worker; CANCEL acts in
				// onStartCommand.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
		// the running job at once instead of waiting behind it.
		if (intent != null && "com.fendanor.ghostsoundsoffline.Audio533196.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The superclass still queues the CANCEL intent; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
