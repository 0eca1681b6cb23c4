/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each selected by an intent action built from getPrefix(). Each request writes its progress as a
 * status name to private shared preferences, which other components read through readStatus and
 * the predicates built on it. Outcomes go out as local broadcasts. A loaded or expanded playlist
 * is kept in a static field that expand and save requests read, so a load must succeed before
 * either has anything to work on. Cancel intents are caught in onStartCommand before they are
 * queued, so they can interrupt the request the worker is running.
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

public class Audio607465_PlaylistManager extends IntentService {
	/**
	 * Shared by the whole process: set by a successful load or expand or by setLoadedPlaylist, and
	 * read by expand and save requests.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Mirrors the last value written by setStatus; volatile because the worker thread writes it
	 * while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and read by the worker; nothing resets it, so it
	 * stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in a field, like loader below, so onStartCommand and onDestroy can cancel work that the
	 * worker thread is running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	/**
	 * True while a manager lives in this process; a busy status stored without one was left by a
	 * process that died mid-request.
	 */
	private static volatile boolean running = false;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
	 * that extra gets a one-day limit.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent i = new Intent(getPrefix() + "action.LOAD", null, context,
				Audio607465_PlaylistManager.class);
		i.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", filename);
		i.putExtra(
				"com.fendanor.ghostsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return i;
	}

	public static String getPrefix() {
		return "com.fendanor.ghostsoundsoffline.Audio607465.PlaylistManager.";
	}

	/**
	 * Falls back to UNKNOWN when no status is stored; valueOf throws if the stored name is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences s = context
				.getSharedPreferences("com.fendanor.ghostsoundsoffline.Audio607465.PlaylistManager",
						MODE_PRIVATE);
		if ((s != null) && s.contains("STATUS")) {
			status = PlaylistStatus.valueOf(s.getString("STATUS", status.name()));
		}
		// Example: preferences hold SAVING but no manager has run onCreate in this process, so
		// SAVING is reported as UNKNOWN and callers do not wait on it.
		if (!running && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING)) {
			status = PlaylistStatus.UNKNOWN;
		}
		return status;
	}

	static void setLoadedPlaylist(final Playlist p) {
		loadedPlaylist = p;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus p = readStatus(c);
		return (p == PlaylistStatus.LOADING) || (p == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper c) {
		final PlaylistStatus p = readStatus(c);
		return (p == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus p = readStatus(c);
		return (p == PlaylistStatus.SAVING) || (p == PlaylistStatus.EXPANDING);
	}

	public Audio607465_PlaylistManager() {
		super("Audio607465_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String filename;
		Playlist p;

		if (intent != null) {
			final String action = intent.getAction();

			if ((getPrefix() + "action.LOAD").equals(action)) {
				// Set before the filename check, so an empty request still moves from LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				filename = intent
						.getStringExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME");
				// Default of 86,400,000 ms is one day; createLoadIntent always supplies 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(
						"com.fendanor.ghostsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					p = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked only after loadPlaylist returns, so a cancelled load
					// still runs its file read to the end.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
									|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result means loadPlaylist has already set the reason (STALE,
						// NOT_FOUND or ERROR_LOADING), and that status is sent with the broadcast.
						if (p == null) {
							// Notify the caller that their requested playlist
							// didn't load...
							final Intent b = new Intent();
							b.setAction(Audio607465_PlaylistManager.getPrefix()
									+ "broadcast.PLAYLIST_NOT_LOADED");
							b.addCategory(Intent.CATEGORY_DEFAULT);
							b.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.STATUS", status
									.name());
							b.putExtra(
									"com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(b);
						} else {
							if (p != null) {
								final Intent b = new Intent();
								b.setAction(Audio607465_PlaylistManager.getPrefix()
										+ "broadcast.PLAYLIST_LOADED");
								b.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so a receiver that calls
								// getLoadedPlaylist sees the new playlist.
								loadedPlaylist = p;
								b.putExtra(
										"com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", filename);
								b.putExtra(
										"com.fendanor.ghostsoundsoffline.PlaylistManager.extra.PLAYLIST_ID", p.id);
								broadcastManager.sendBroadcast(b);
							}
						}
					}
				}
			} else {
				if ((getPrefix() + "action.EXPAND").equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// Local copy, so the rest of the expansion uses one seed even if another
					// thread reassigns the static field.
					final Playlist seedPlaylist = loadedPlaylist;

					if (seedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					} else {
						// All four ids default to 0, so callers are expected to pass every array
						// id; getStringArray throws for an id that names no array.
						final int filesResID = intent
								.getIntExtra(
										"com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILES_RES_ID", 0);
						final int titlesResID = intent.getIntExtra(
								"com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
						final int descriptionsResID = intent.getIntExtra(
								"com.fendanor.ghostsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						final int trackTypesResID = intent.getIntExtra(
								"com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						filename = intent
								.getStringExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME");
						boolean saveAfterExpanding = false;

						// A null filename also reaches this branch, because "".equals(null) is
						// false; savePlaylist then rejects it with ERROR_SAVING.
						if (!"".equals(filename)) {
							// We only save the newly expanded playlist if the
							// filename isn't empty AND saving was requested...
							saveAfterExpanding = intent.getBooleanExtra(
									"com.fendanor.ghostsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						}

						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, seedPlaylist.id);
							p = null;
						} else if (seedPlaylist == null) {
							p = null;
						} else {
							final Resources r = getResources();
							if (r == null) {
								p = null;
							} else {
								expander = new Playlist.PlaylistExpander(
										seedPlaylist.id, seedPlaylist.name);
								if (expander == null) {
									p = null;
								} else {
									final String[] files = r.getStringArray(filesResID);
									final String[] titles = r.getStringArray(titlesResID);
									final String[] descriptions = r
											.getStringArray(descriptionsResID);
									final String[] trackTypes = r
											.getStringArray(trackTypesResID);
									// Copies the seed's metadata so the expanded playlist keeps
									// it; only the track arrays come from resources.
									expander.description = seedPlaylist.description;
									expander.source = seedPlaylist.source;
									expander.category = seedPlaylist.category;
									expander.options = seedPlaylist.options;
									p = expander.expand(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}

						// An expander cancel takes priority even when build() has already produced
						// a playlist, which is then discarded.
						if ((expander != null) && expander.isCancelled()) {
							// The expansion was cancelled...
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, seedPlaylist.id);
						} else if (p != null) {
							setStatus(PlaylistStatus.EXPANDED);
							p.ownerClassName = seedPlaylist.ownerClassName;
							// The expanded playlist is broadcast and, if
							// requested, saved...
							AudioService.onPlaylistExpanded(seedPlaylist);

							if (p != null) {
								final Intent b = new Intent();
								b.setAction(Audio607465_PlaylistManager.getPrefix()
										+ "broadcast.PLAYLIST_EXPANDED");
								b.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = p;
								b.putExtra(
										"com.fendanor.ghostsoundsoffline.PlaylistManager.extra.PLAYLIST_ID", p.id);
								broadcastManager.sendBroadcast(b);
							}

							// Runs after the EXPANDED broadcast; savePlaylist moves the status on
							// to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(p, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, seedPlaylist.id);
						}
					}
				} else if ((getPrefix() + "action.SAVE").equals(action)) {
					// Saves whatever loadedPlaylist holds at this moment; when it is null the
					// result is ERROR_SAVING.
					setStatus(PlaylistStatus.SAVING);
					filename = intent
							.getStringExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME");
					savePlaylist(loadedPlaylist, filename);
				} else if ((getPrefix() + "action.CANCEL").equals(action)) ;
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Tells readStatus that busy statuses in preferences belong to a live manager.
		running = true;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
			// Runs on the main thread when the intent arrives, before it is queued, so it can flag
			// the loader or expander the worker is using at that moment.
			if ((intent != null) && (getPrefix() + "action.CANCEL")
					.equals(intent.getAction())) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing a file during SAVING is left to finish rather than cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		// Cleared so that busy statuses left behind read as UNKNOWN.
		running = false;
		super.onDestroy();
	}

	/**
	 * Returns the playlist, or null with the reason recorded in status; FRESH is set only when a
	 * playlist is actually created.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();

		if (null == loader) {
		} else {
			PlaylistStatus other = null;
			try {
				// Taken before the read, so the time the load takes does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if ((loader.isCancelled()) || loader.isFailed()) {
				} else {
					final long age = (now - loader.timestamp);

					// Example: with a max of 86,400,000 and a timestamp 90,000,000 ms old, age
					// exceeds the max and the result is STALE; a timestamp in the future gives a
					// negative age and is also STALE.
					if ((maxAgeMillisecs > 0) &&
							((age < 0) || (age > maxAgeMillisecs))) {
						other = PlaylistStatus.STALE;
					} else {
						p = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (final FileNotFoundException e) {
				// Caught before IOException, which it extends, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				other = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				other = PlaylistStatus.ERROR_LOADING;
			}

			if (other != null) {
				setStatus(other);
			}
		}

		return p;
	}

	/**
	 * commit writes synchronously, which blocks the worker but not the main thread, so readStatus
	 * calls made afterward see the new value.
	 */
	private void setStatus(final PlaylistStatus other) {
		status = other;
		final SharedPreferences s = getSharedPreferences(
				"com.fendanor.ghostsoundsoffline.Audio607465.PlaylistManager",
				MODE_PRIVATE);

		if (s != null) {
			final SharedPreferences.Editor e = s.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

	private void savePlaylist(final Playlist p, final String filename) {
		if ((p == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees this save loader and, because status is
			// SAVING, does not cancel it.
			loader = new Playlist.PlaylistLoader(p);
			if (null == loader) {

			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent b = new Intent();
					b.setAction(Audio607465_PlaylistManager.getPrefix()
							+ "broadcast.PLAYLIST_SAVED");
					b.addCategory(Intent.CATEGORY_DEFAULT);
					b.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(b);
					// Returns early so the error status and broadcast below run only when save
					// throws an IOException.
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sends the current status name so receivers can tell which stage failed; filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent b = new Intent();
		b.setAction(Audio607465_PlaylistManager.getPrefix()
				+ "broadcast.ERROR");
		b.addCategory(Intent.CATEGORY_DEFAULT);
		b.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			b.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			b.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(b);
	}
}
