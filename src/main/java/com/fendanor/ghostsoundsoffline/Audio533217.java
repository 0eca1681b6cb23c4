/*
 * Runs a soundboard screen that lists a playlist of audio tracks in a RecyclerView and drives
 * playback through a bound AudioService, sending it play, pause, stop, previous and next actions
 * as Intents. The playlist is built directly from resource arrays, or, when those arrays mark it
 * expandable, loaded, expanded and saved through Audio533217_PlaylistManager, which hands results
 * back through its static current-playlist slot and local broadcasts caught by
 * PlaylistManagerReceiver. Long-pressing a row opens a context menu whose group id names the
 * action and whose item id is the track index. Setting a ringtone, notification or alarm sound
 * first passes the write-settings and storage permission steps, with the request carried in
 * pendingRequestType and pendingPosition. A track-info dialog is filled by background lookups
 * whose callbacks post back through uiHandler, while receivers and the service binding live from
 * onStart to onStop.
 */
package com.fendanor.ghostsoundsoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so all button and row input arrives in this class.
 */
public class Audio533217 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio533217_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50: return from the write settings screen
		if (requestCode == 50) {
			// The result code is not read; the permission is checked again instead. If it is now
			// granted and a request is still parked, the stored sound type and track index are
			// replayed through setAsSoundWithPermission; if not, the parked request is dropped by
			// resetting both values to -1.
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingPosition != -1) {
					setAsSoundWithPermission(pendingRequestType, pendingPosition);
				}
			} else {
				pendingRequestType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service first receives this activity's playlist and player type 1, then
					// the play action carries the playlist's current index, or 0 with no playlist,
					// so playback starts at the highlighted row.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is on this playlist the step is sent to it; otherwise only the
				// local current index moves and the list is redrawn so the highlight follows,
				// without starting playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				String text = null;

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					text = getString(R.string.audio_shuffle_is_on);
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					text = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; setRepeatMode stores
				// the new mode and shows the matching text. For example, a tap while ONE_TRACK is
				// set moves to ALL_TRACKS with the repeating-all message.
				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu items carry the track index as the item id and the action as the group id;
		// see onCreateItemContextMenu.
		int position = item.getItemId();

		// An item id of -1 carries no track, so the selection goes to the superclass. For a real
		// track, unknown group ids go to the superclass, while any case that breaks out of the
		// switch still reports the selection handled.
		if (position != -1) {
			int itemId = item.getGroupId();
			Intent intent = null;
			switch (itemId) {
				case 1: {
					// Set as ringtone
					if (ringtoneEnabled) {
						// Without write-settings permission the request is parked and the user is
						// asked to open the system screen, whose answer returns through
						// onActivityResult with code 50; with it, setAsSoundWithPermission goes on
						// to the storage permission check. Cases 2 and 3 follow the same steps for
						// notification and alarm sounds.
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(1, position);
						} else {
							setAsSoundWithPermission(1, position);
						}
						return true;
					}
					break;
				}
				case 2: {
					// Set as notification sound
					if (notificationEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(2, position);
						} else {
							setAsSoundWithPermission(2, position);
						}
						return true;
					}
					break;
				}
				case 3: {
					// Set as alarm sound
					if (alarmEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(3, position);
						} else {
							setAsSoundWithPermission(3, position);
						}
						return true;
					}
					break;
				}
				case 4: {
					// Share
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null) {
								// The fallback to the station name at themeIndex is used when
								// buildListeningText gives an empty string. The share chooser
								// starts only when an item was found; a missing item or playlist
								// shows a toast instead.
								String shareText = buildListeningText(item2);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				}
				case 12: {
					// Cache the item
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						// Only downloadable, non-live items are cached. A bound cacheService
						// queues the download directly; otherwise the same request goes to
						// AudioCacheService as a DOWNLOAD intent with AUTOPLAY false.
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.queueDownload(item2.uri);
							} else {
								intent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", item2.uri);
								intent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
					break;
				}
				case 13: {
					// Cancelling needs both a playlist and the bound cache service; a null item at
					// the position cancels nothing but the selection still counts as handled.
					if (playlist != null && cacheService != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							cacheService.cancelDownload(item2.uri);
						}
						return true;
					}
					break;
				}
				case 11: {
					// Cache and play
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {

							// Create the pending intent
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = item2.title;
							Intent playIntent = new Intent("com.fendanor.ghostsoundsoffline.audio.action.PLAY", null,
								this, AudioService.class);
							playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_ID",
									currentPlaylist.id);
							}
							playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_MANAGER_PREFIX",
								Audio533217_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TITLE", title);
							}
							Intent playlistLoadIntent = Audio533217_PlaylistManager
								.createLoadIntent(this, "Audio533217_playlist.json");
							PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(),
								playlistLoadIntent, 0);
							playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_LOAD_INTENT",
								pendingIntent);
							pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null) {
								// With the cache service bound the download starts at once with
								// the play PendingIntent; otherwise AudioCacheService receives a
								// DOWNLOAD intent with AUTOPLAY true and that PendingIntent as
								// AUTOPLAY_INTENT.
								if (cacheService != null) {
									cacheService.startDownload(item2.uri, false, true, pendingIntent);
								} else {
									intent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", item2.uri);
									intent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY", true);
									intent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY_INTENT",
										pendingIntent);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast
									.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
							}
							return true;
						}
					}
					break;
				}
				case 14:
				case 15: {
					// Play
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 16:
					// Pause
					if (audioService != null && playlist != null) {
						// Pause acts only when the service holds this playlist and the chosen row
						// is its current track, so pausing a row that is not playing leaves
						// playback alone; auto-start is switched off before the action is sent.
						// Stop below uses the same test.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 1;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;

				case 17:
					// Stop
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 1;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;

				case 18:
					// Rewind to the start
					if (audioService != null && playlist != null) {
						// Rewind sets the row's saved progress to 0 in the cache service, and when
						// the row is the track now loaded it also seeks the player to 0. The list
						// is redrawn only when something changed and an adapter exists; in every
						// other outcome the case breaks and still counts as handled.
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 1;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(position), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;

				case 19:
					// Delete the cached file
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							// Deleting goes straight to a bound cache service, or else is sent to
							// AudioCacheService as a DELETE intent carrying the item's uri.
							if (cacheService != null) {
								cacheService.deleteCached(item2.uri);
								return true;
							}
							intent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", item2.uri);
							startService(intent);
							return true;
						}
					}
					break;

				case 6:
					// Details
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							// The item is parked in pendingItem and dialog 3 is shown;
							// onPrepareDialog for that dialog starts the lookup for it.
							boolean isLiveStream = item2.type.isLiveStream();
							pendingItem = item2;
							showDialog(3);
						}
					}

					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Starts the manager's LOAD action on the playlist file with maxSavedMilliseconds as the
	 * maximum-age extra. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and NOT_LOADED leads to expanding from resources.
	 */
	private void loadPlaylist(long maxSavedMilliseconds) {
		Intent intent = new Intent("com.fendanor.ghostsoundsoffline.Audio533217.PlaylistManager.action.LOAD", null,
			this, Audio533217_PlaylistManager.class);
		intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533217_playlist.json");
		intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxSavedMilliseconds);
		startService(intent);
	}
	
	/**
	 * Moves the playlist's current index to trackIndex and fetches the item through the adapter;
	 * without an item or a service reference the call ends after the index change. titleView is
	 * cleared so the next setStatusText looks the view up again. When the binding is gone, the
	 * same play intent rebinds the service through playbackConnection.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				titleView = null;

				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio533217_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// themeIndex selects the station name used in share text; -1 means none has been chosen
		// yet, so the default index is taken.
		if (themeIndex == -1) {
			themeIndex = StationNames.getDefaultIndex(this);
		}

		boolean justRestored = false;
		// Restores what onSaveInstanceState wrote under the same keys. A restored pendingItem
		// means a track-info lookup was interrupted, which justRestored records for the playlist
		// load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem =
				(AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			justRestored = pendingItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
			pendingPosition = savedInstanceState.getInt("PendingRequestCode", -1);
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a recreated activity does not replay
		// AutoPlayTrack; refreshList or onServiceConnected plays that track once the list and the
		// service are both ready.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;

		// While the manager is still loading, no playlist is built here and a later
		// PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies it. Otherwise an expandable
		// playlist is read from the saved file, and a fixed one is built right away from the four
		// resource arrays.
		if (!Audio533217_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio533217_track_types, R.array.Audio533217_track_files);

			// 86400000 ms is 24 × 60 × 60 × 1000; a maximum age of 0 is passed instead when the
			// info dialog was showing or a lookup was interrupted.
			if (playlistExpandable) {
				refreshNeeded = true;
				// A saved playlist may be at most one day old
				loadPlaylist((showingTrackInfo || justRestored) ? 0 : 86400000L);
			} else {
				// The fixed playlist takes its modes from getRepeatMode and getShuffleMode and
				// records this class as owner; refreshList then attaches it to the RecyclerView.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio533217/playlist_973757_856181_533217";
				Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Audio533217_track_files,
					R.array.Audio533217_track_titles, R.array.Audio533217_track_descriptions,
					R.array.Audio533217_track_types);
				loadedBuilder.type = Playlist.PlaylistType.MANUAL;
				loadedBuilder.shuffleMode = getShuffleMode();
				loadedBuilder.repeatMode = getRepeatMode();
				loadedBuilder.ownerClassName = getClass().getName();
				playlist = loadedBuilder.build();

				refreshList();
			}
		} else {
			// On a fresh start during loading, expandability is still worked out so the refresh
			// menu item is kept; a running expansion shows progress, or defers it until the menu
			// exists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio533217_track_types, R.array.Audio533217_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio533217_PlaylistManager.isExpanding(this)) {
				// Expanding in progress
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));

		// Save the initial rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation at creation is kept so onPause can tell a screen turn from leaving the
		// screen.
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Dialog 2 shows the track info view; OK and cancel both clear showingTrackInfo, so a
			// later save no longer records it as open.
			case 2: {
				// Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				AlertDialog alertDialog = builder.create();
				return alertDialog;
			}
			// Dialog 3 is the lookup progress. Cancelling it stops the task and clears activeTask,
			// which the lookup callbacks check, so a late result no longer opens dialog 2;
			// removeDialog discards the instance so it is rebuilt next time.
			case 3: {
				// Getting track info
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog2) {
						if (activeTask != null) {
							activeTask.cancel(true);
							activeTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// With sharing on, the share item is pinned to the action bar with a share icon; otherwise
		// it is removed from the menu.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when the playlist can be expanded, and its reference is
		// stored for showRefreshProgress. A progress request made before the menu existed is
		// replayed here through refreshInProgress.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
	}

	@Override
	protected void onDestroy() {
		// Playback stops when the activity is destroyed without a configuration change;
		// retainingConfig, set in onRetainCustomNonConfigurationInstance during such a change,
		// keeps it running across recreation. Any lookup task is cancelled and the service
		// reference dropped.
		if (audioService != null && !retainingConfig && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}

		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();

		switch (id) {
			case R.id.share: {
				String shareText = "";
				// With an active service the text is built from its now-playing text, skipping the
				// no_track placeholder, and then the uri of a remote current item is appended
				// after a space. For example, now-playing "Wind" on a remote track gives the
				// listening_to text for "Wind", a space and the uri. Otherwise the playlist's
				// current item is used.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.isRemote()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += item2.uri;
						}
					}
				} else if (playlist != null) {
					final int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						AudioItem pli = playlist.getCurrentItem();
						shareText = buildListeningText(pli);
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			// The scroll position is saved before expanding so refreshList can scroll back to it
			// when PLAYLIST_EXPANDED delivers the new playlist.
			case R.id.refresh: {
				// Expand the compact playlist
				saveListIndex();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// The repeat items set the mode without a toast and only while a playlist exists; with
			// no playlist they stay unhandled and go to the superclass.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

					// Switch to this mode
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

					// Switch to this mode
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

					// Switch to this mode
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			// The shuffle items leave handled false, so they are passed on to the superclass.
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			default:
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stop playback unless the pause comes from a rotation
		if (audioService != null && audioService.isPlaying()) {
			// If the rotation still equals the one saved in onCreate, the pause is treated as
			// leaving the screen and playback stops; a different rotation means the activity is
			// being recreated for a turn, so it keeps playing. For example, created at ROTATION_0
			// and paused at ROTATION_90 keeps the sound going.
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (initialRotation == rotation) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}

		saveListIndex();

		// onRetainCustomNonConfigurationInstance runs after onPause during a configuration change,
		// so resetting here leaves the flag true for onDestroy only in that case.
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// Track info
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text is laid out;
						// trackInfoScrollY carries the offset saved across recreation.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				break;
			}
			case 3: {
				// Getting track info
				final AudioItem item = pendingItem;
				if (item != null) {
					// A stream whose uri equals lastBadHtml skips the network lookup and shows
					// empty metadata. Otherwise a LiveStreamInfoTask runs: success clears
					// lastBadHtml, and an error stores the returned html there and still opens the
					// dialog with empty metadata. Both results are dropped once activeTask is
					// null, as after a cancel.
					if (item.type.isLiveStream()) {
						// Skip the lookup for a stream whose page already failed
						if (!isNewHtml(item.uri)) {
							showTrackInfo(item, TrackMetadata.empty());
						} else {
							pendingItem = item;

							// Get the metadata
							ResultListenerHolder.ResultListener callback = new ResultListenerHolder.ResultListener() {
								@Override
								public final void onResult(TrackMetadata result) {
									if (activeTask != null) {
										lastBadHtml = null;
										showTrackInfo(item, result);
									}
								}

								@Override
								public final void onError(String html, int code) {
									if (activeTask != null) {
										lastBadHtml = html;
										showTrackInfo(item, TrackMetadata.empty());
									}
								}
							};
							LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
							activeTask = task;
							task.execute(item.uri);
						}
					} else {
						pendingItem = item;
						// For file tracks the callback copies title, album, artist and year, keeps
						// the item's own description and resets the scroll, then swaps the
						// progress dialog for dialog 2 through uiHandler. A null trackInfo takes
						// the error path, which clears the task and shows a toast.
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public final void onTrackInfo(TrackInfo trackInfo) {
								if (activeTask != null) {
									if (trackInfo != null) {
										trackInfoTitle = trackInfo.title;
										trackInfoAlbum = trackInfo.album;
										trackInfoArtist = trackInfo.artist;
										trackInfoYear = trackInfo.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;

										activeTask = null;
										pendingItem = null;
										if (uiHandler != null) {
											uiHandler.post(new Runnable() {
												@Override
												public final void run() {
													removeDialog(3);
													showingTrackInfo = true;
													showDialog(2);
													setStatusText(item.uri);
												}
											});
										}
									} else {
										onError((Exception) null);
									}
								}
							}

							@Override
							public final void onError(Exception ex) {
								activeTask = null;
								pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											Toast.makeText(Audio533217.this, R.string.error_getting_track_info,
												Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
						// Assets are opened with the playlist folder as prefix when it is
						// non-empty, e.g. folder "sounds" and uri "a.mp3" give "sounds/a.mp3". A
						// failed open clears the task and shows a toast; other tracks go to
						// AudioTask with their uri.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							activeTask = task;

							try {
								String filename = item.uri;
								String baseFolder = playlist != null ? playlist.folder : null;
								if (baseFolder != null && !"".equals(baseFolder)) {
									filename = baseFolder + "/" + item.uri;
								}
								task.execute(getAssets().openFd(filename));
							} catch (IOException e) {
								e.printStackTrace();
								activeTask = null;
								pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public final void run() {
											Toast.makeText(Audio533217.this, R.string.error_getting_file_info,
												Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							AudioTask task = new AudioTask(callback);
							activeTask = task;
							task.execute(item.uri);
						}
					}
				} else if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}

				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The repeat submenu entry that matches the stored mode is checked each time the menu
		// opens; an unexpected mode lands on OFF through the default label.
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				int selectedId = 0;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					default:
					case OFF:
						selectedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						selectedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedId = R.id.repeat_mode_all;
						break;
				}
				MenuItem selectedRepeatMenu = repeatMenu.findItem(selectedId);
				if (selectedRepeatMenu != null) {
					selectedRepeatMenu.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the request type passed to requestPermissions, so 1, 2 and 3 map to
		// RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. The sound is set only
		// on a grant; an empty result, as for an interrupted request, sets nothing. The parked
		// request is cleared in every case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return from the background the manager's status is checked: EXPANDED runs the
		// expansion again, SAVED reloads the file with a one-day maximum age, and the ad helper is
		// reset first.
		if (playlistExpandable) {
			AdHelper.reset();

			// Check expanded playlist
			PlaylistStatus status = Audio533217_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load playlist but max. age is needed (one day)
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change so onDestroy and onUserLeaveHint leave playback running.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save current task state
		if (pendingItem != null) {
			// A lookup in progress saves its item, so onCreate sets justRestored and loads the
			// playlist with a maximum age of 0.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		// Save current track info state
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing; otherwise no offset
		// is written and onCreate restores it as 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = (View) trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
		// The parked track index goes under the PendingRequestCode key, which onCreate reads back
		// into pendingPosition.
		outState.putInt("PendingRequestType", pendingRequestType);
		outState.putInt("PendingRequestCode", pendingPosition);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// serviceStarting blocks a second bind while one is pending, and onStop resets both flags
		// after unbinding. The binder is handled by playbackConnection.
		if (!serviceBound && !serviceStarting) {
			// Bind the soundboard service
			serviceStarting = true;
			Intent intent = new Intent("com.fendanor.ghostsoundsoffline.soundboard.action.START", null, this,
				SoundboardService.class);
			intent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered with the local broadcast manager only while its
		// field is null, and onStop unregisters and nulls it, so one registration exists per
		// start.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fendanor.ghostsoundsoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.fendanor.ghostsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fendanor.ghostsoundsoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.fendanor.ghostsoundsoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.fendanor.ghostsoundsoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fendanor.ghostsoundsoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.fendanor.ghostsoundsoffline.Audio533217.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fendanor.ghostsoundsoffline.Audio533217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fendanor.ghostsoundsoffline.Audio533217.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fendanor.ghostsoundsoffline.Audio533217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fendanor.ghostsoundsoffline.Audio533217.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on each stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			// Save the current playlist
			if (!Audio533217_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The sync task is cancelled so it does not redraw a stopped screen.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views cached from the layout are dropped and the refresh progress hidden; setStatusText
		// and the position handlers look the views up again when needed.
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int percentLuminance) {
		// -1 means no swatch colour was found, so the stored toolbar colour is kept.
		if (toolbarSwatchColor != -1) {
			toolbarColor = toolbarSwatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving through Home or an app switch stops playback, unless a configuration change is
		// in progress.
		if (audioService != null && !retainingConfig && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onItemClick(final int trackIndex) {
		// Negative indices are ignored; others are played through playTrack.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// Only the set-as and share actions are added; each uses its action as group id and the
		// track index as item id, which onContextItemSelected reads back. The ringtone entry also
		// needs a phone type other than none, and an invalid index leaves the menu empty.
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					menu.setHeaderTitle(item.title);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && isCellularPhone()) {
					menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	private String buildListeningText(AudioItem item) {
		// Builds "title (artist, genre, year)" from the non-empty fields in that order, appends a
		// space and the uri for remote items, then wraps the result in the listening_to string.
		// For example, title "Wind", no artist, genre "Ambient" and year "2001" give "Wind
		// (Ambient, 2001)". Without a title the uri alone is used; with neither, or a null item,
		// listening_to gets an empty argument.
		String shareText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String genre = item.genre;
				String year = item.year;
				boolean artistAvailable = artist != null && artist.length() > 0;
				boolean genreAvailable = genre != null && genre.length() > 0;
				boolean yearAvailable = year != null && year.length() > 0;
				if (artistAvailable || genreAvailable || yearAvailable) {
					title += " (";
					if (artistAvailable) {
						title += artist;
						if (genreAvailable) {
							title += ", " + genre;
						}
						if (yearAvailable) {
							title += ", " + year;
						}
					} else if (genreAvailable) {
						title += genre;
						if (yearAvailable) {
							title += ", " + year;
						}
					} else if (yearAvailable) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				shareText = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					shareText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, shareText);
	}

	private void setAsSoundWithPermission(int requestType, int position) {
		// The request is parked first so the permission callbacks can finish it. Without storage
		// write permission the user is either shown the rationale or asked at once, with
		// requestType as the request code, and onRequestPermissionsResult sets the sound;
		// declining or cancelling the rationale clears the request. With permission held, the type
		// picks the RingtoneManager type and the request is cleared.
		pendingRequestType = requestType;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio533217.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingPosition = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Audio533217.this, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
			return;
		}

		// Request types 1, 2 and 3 map to the ringtone, notification and alarm sound types
		switch (pendingRequestType) {
			case 1: {
				setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		pendingRequestType = -1;
		pendingPosition = -1;
	}

	private void setTrackInfo(AudioItem item, TrackMetadata result) {
		// Fills the dialog fields for a live stream. Metadata other than TrackMetadata.empty(),
		// compared by reference, puts the current song below the station title after a blank line,
		// e.g. "Station" and "Song" give "Station", two line separators, "Song". The shoutcast
		// block lists online or offline by a non-zero status, then listener counts and bitrate,
		// one per line; artist, album and year are blanked.
		String shoutcastText;
		if (result != null && result != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
				? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
				.append(getString(result.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		// activeTask is cleared before posting, so any further callback from the same lookup is
		// ignored; the posted code replaces the progress dialog with dialog 2 at scroll 0.
		activeTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Put the track info fields into the track info view, if it exists
	 */
	void updateTrackViews() {
		setTrackInfoTexts(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The mode goes to the service, the playlist and the REPEAT_MODE preference, which
		// getRepeatMode reads back; commit writes synchronously. One Toast is reused, so quick
		// taps replace its text instead of queueing several toasts.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences("com.fendanor.ghostsoundsoffline.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0 && message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by its which argument;
		// dismissing with Back calls cancelListener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	private boolean isCachedOnDisk(String filename) {
		// True only when the cache service is bound, the name is non-empty and the path the
		// service maps it to exists.
		return cacheService != null && filename != null && filename.length() > 0
			&& new File(cacheService.getCachedPath(filename)).exists();
	}

	private boolean isNewHtml(String html) {
		// True for a non-null value that differs from lastBadHtml; a stream's uri is passed here
		// to decide whether to look it up again.
		return html != null && !html.equals(lastBadHtml);
	}

	private void requestWriteSettingsPermission(final int requestType, final int position) {
		// Parks the request, then asks the user to open the system write-settings screen for this
		// package with request code 50; onActivityResult continues from there. Any answer but OK,
		// or a cancel, clears the parked request.
		pendingRequestType = requestType;
		pendingPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fendanor.ghostsoundsoffline"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingPosition = -1;
			}
		});
	}

	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service while keeping its place. A service playlist that
		// neither matches the activity's nor is the same playlist as newPlaylist is left
		// untouched. For the same playlist, the service's index is kept if it still points at its
		// current item; otherwise that item is searched in newPlaylist by identity, then by uri,
		// and applied only when valid. The playback position is copied, and a service with no
		// playlist just receives newPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the track the service is on
					int trackIndex = currentPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackPosition = audioService.getPlaybackPosition();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	private void setStatusText(String text) {
		// The text is also stored so onSaveInstanceState keeps it; the view is looked up again
		// after titleView was cleared.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(statusText);
		}
	}

	private void setRingtone(int position, int ringtoneType) {
		// Needs mounted external storage, a playlist and an item at a valid index, and each
		// missing piece shows its own toast. Live streams are refused, and so is type 1,
		// RingtoneManager.TYPE_RINGTONE, on a device without a phone type. Otherwise
		// SetRingtoneService receives the item, the playlist folder and the type, and its
		// broadcasts reach SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {

					// Live stream sounds can't be set
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isCellularPhone() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int ringtoneType) {
		// Maps RingtoneManager types 1, 2 and 4 (ringtone, notification, alarm) to display names;
		// any other value throws IllegalArgumentException.
		String text = "";
		switch (ringtoneType) {
			case 1:
				text = getString(R.string.ringtone);
				break;
			case 2:
				text = getString(R.string.notification_sound);
				break;
			case 4:
				text = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return text;
	}

	private static String getAnalyticsEventName() {
		// Lower-casing gives "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		// Publishes a playlist built with name, type, modes and owner through the manager's static
		// slot, then starts the EXPAND action with the four resource array ids and the file name,
		// asking for a save afterwards. Progress stays shown until PlaylistManagerReceiver gets
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		Intent intent = new Intent("com.fendanor.ghostsoundsoffline.Audio533217.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio533217_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio533217/playlist_973757_856181_533217";
		builder.type = Playlist.PlaylistType.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio533217_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio533217_track_files);
		intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio533217_track_titles);
		intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio533217_track_descriptions);
		intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio533217_track_types);
		intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME",
			"Audio533217_playlist.json");
		intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	void refreshList() {
		// Attaches the playlist to the list, creating the adapter on the first call, and scrolls
		// to the row saved by saveListIndex, 0 when none. With the service connected, a pending
		// AutoPlayTrack is played only if the player is stopped, or paused on another playlist, so
		// ongoing playback is not cut off, and the request is used up either way; refreshPending
		// plays track 0 under the same rule.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio533217));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisiblePosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}

		if (playlist != null && audioService != null) {
			// Play selected track
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Only start the selected track when playback is stopped,
				// or paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (refreshPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			refreshPending = false;
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Reads the stored REPEAT_MODE name, defaulting to OFF; valueOf throws
		// IllegalArgumentException for a name that is no RepeatMode constant. The playlist, then
		// the service, then OFF are consulted only when no preferences object was returned.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.fendanor.ghostsoundsoffline.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Starts from SEQUENTIAL, a non-null value, so the null branch is skipped and SEQUENTIAL
		// is returned.
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void saveListIndex() {
		// Saves the first fully visible row under listIndex in the activity's own preferences; -1,
		// which comes back when no row is fully visible, is stored as 0.
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// Broadcasts and the previous and next buttons use this to ignore a service busy with
		// another playlist.
		return audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 system settings need no runtime grant, so the answer is true; from API 23
		// Settings.System.canWrite decides.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
			?
			Settings.System.canWrite(this) : true;
	}

	private boolean isCellularPhone() {
		// A missing TelephonyManager counts as a phone; otherwise any phone type but
		// PHONE_TYPE_NONE does.
		TelephonyManager phone = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void showRefreshProgress() {
		// Before the menu exists the request is remembered in refreshInProgress for
		// onCreateOptionsMenu to replay; afterwards the refresh item's action view is expanded as
		// the indicator.
		if (refreshMenuItem == null) {
			refreshInProgress = true;
		} else {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
	}

	void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	private void savePlaylist() {
		// Puts the current playlist into the manager's static slot and starts the SAVE action on
		// the playlist file; a null playlist saves nothing.
		if (playlist == null) {
			return;
		}
		Intent intent = new Intent("com.fendanor.ghostsoundsoffline.Audio533217.PlaylistManager.action.SAVE", null,
			this, Audio533217_PlaylistManager.class);

		intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533217_playlist.json");
		Audio533217_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that brings the cache entries of the playlist in line with files on disk and
	 * with the player's state, returning whether any entry changed; onPostExecute then redraws the
	 * list unless the task was cancelled. It reaches the activity through its activity field,
	 * which has to be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio533217 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean b) {
			if (!isCancelled() && b.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// isCacheOnly gates every on-disk check: when it is false, pinned entries are
				// unpinned and downloaded ones are reset to NONE.
				boolean isCacheOnly = NetworkState.isStorageAvailable();
				boolean isOnline = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist the loaded item is AudioItem.empty(), so matchedLoaded
					// compares each row with that empty item.
					AudioItem currentlyLoaded = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean matchedLoaded = audioItem.isSameAs(currentlyLoaded);
							if (activity.cacheService.hasEntry(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								// A pinned entry keeps its pin only while its file is on disk; a
								// downloaded, unpinned entry is pinned if its file is there and
								// reset to NONE if not.
								if (cacheItem.pinned) {
									// Unpin the item unless its cached file is still there
									if (isCacheOnly && activity.isCachedOnDisk(cacheItem.fileName)) {
										// Do nothing, the file is still cached
									} else {
										activity.cacheService.setItemPinned(
											fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Pin the item if its file is still there, otherwise clear its state
									boolean fileExists = isCacheOnly && activity.isCachedOnDisk(cacheItem.fileName);
									if (fileExists) {
										activity.cacheService.setItemPinned(
											fromUri, true);
									} else {
										activity.cacheService.setItemState(
											fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Resume queued downloads when online
								if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.queueDownload(audioItem.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!playingThisPlaylist || !matchedLoaded) {
										activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The loaded row takes the player's state: STREAMING or PLAYING while
							// playing, PAUSED while paused, and a stopped player changes nothing.
							if (playingThisPlaylist && matchedLoaded) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the pin and downloaded states are reconciled; play
					// states stay as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							if (activity.cacheService.hasEntry(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.pinned) {
									// Keep the pin while the file is still cached
									boolean fileExists = isCacheOnly && activity.isCachedOnDisk(cacheItem.fileName);
									if (fileExists) {
										continue;
									}
									activity.cacheService.setItemPinned(
										fromUri, false);
									changed = true;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Pin the item if its file is still there, otherwise clear its state
									boolean fileExists = isCacheOnly && activity.isCachedOnDisk(cacheItem.fileName);
									if (fileExists) {
										activity.cacheService.setItemPinned(
											fromUri, true);
									} else {
										activity.cacheService.setItemState(
											fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audiocache = activity.cacheService;
			}
			return new Boolean(changed);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is on this activity's playlist. A state
			// change redraws the rows, a position change moves the seek bar and time label when
			// the seek bar exists, and an error message goes to the status text.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.fendanor.ghostsoundsoffline.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.STATE");
				int playerType = intent.getIntExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fendanor.ghostsoundsoffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int value = intent.getIntExtra("com.fendanor.ghostsoundsoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(value);
					String position = TimeFormat.format(value);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(position);
					}
				}
			} else if ("com.fendanor.ghostsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.fendanor.ghostsoundsoffline.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.fendanor.ghostsoundsoffline.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fendanor.ghostsoundsoffline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fendanor.ghostsoundsoffline.Audio533217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// samePlaylist is worked out before playlist is replaced, so it compares the
				// service's playlist with the old one; a service without a playlist counts as the
				// same. The repeat and shuffle modes are read before the swap as well and then
				// copied onto the new playlist.
				final boolean samePlaylist = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio533217_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// After the service is synced and the list redrawn, the loaded playlist is
					// written back to the file.
					syncServicePlaylist(playlist);

					refreshList();
					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

			} else if ("com.fendanor.ghostsoundsoffline.Audio533217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded falls back to expanding from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.fendanor.ghostsoundsoffline.Audio533217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a loaded playlist, without the save, since expandPlaylist
				// already asked for one; the refresh progress then ends.
				final boolean samePlaylist = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist()
					.isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio533217_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				hideRefreshProgress();
			} else if ("com.fendanor.ghostsoundsoffline.Audio533217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fendanor.ghostsoundsoffline.Audio533217.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws IllegalArgumentException for an unknown status name. Only
				// ERROR_EXPANDING needs work here: it ends the progress that expandPlaylist
				// started.
				String statusStr = intent.getStringExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						default:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service comes from the ServiceBinder's serviceReference. A service with no or an
			// empty playlist receives this one; one already on the same playlist is kept and its
			// instance adopted by the activity and adapter, so the rows show the live state. A
			// pending AutoPlayTrack, or track 0 when refreshPending is set, is then played.
			audioService = (AudioService)((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// Hand our playlist to the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					// Use the playlist that's in progress
					playlist = currentPlaylist;
					audioService.playerType = 1;
					audioService.setAutoStart(false);

					PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.setPlaylist(currentPlaylist);
					}
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Stores the cache service, points it at audio_cache.dat and merges in the entries
			// from this screen's cache file.
			cacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio533217_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingCache = null;
		}
	};
	
	/**
	 * Created with the activity, so posts run on the main thread; lookup callbacks use it to
	 * change dialogs.
	 */
	private final Handler uiHandler = new Handler();
	
	private View trackInfoView;

	/**
	 * True while dialog 2 is open; saved and restored so onPrepareDialog can refill it after
	 * recreation.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	/**
	 * Reset in onCreate; when true, refreshList or onServiceConnected plays track 0.
	 */
	private boolean refreshPending;
	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;

	private SeekBar seekBar;
	private TextView currentTimeView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioService audioService;

	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheApi pendingCache;

	private MenuItem refreshMenuItem;

	private boolean shareEnabled = true;

	/**
	 * The lookup feeding dialog 3; callbacks drop their results once it is null.
	 */
	TrackInfoLoader activeTask;
	AudioItem pendingItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * volatile so a write from any thread is seen by the next read.
	 */
	volatile String lastBadHtml;

	private boolean refreshNeeded;

	int themeIndex = -1;
	private String statusText;
	private boolean refreshInProgress;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private PlayerType playbackMode = PlayerType.STREAM;
	private Playlist playlist;

	private Toast toast = null;

	private int toolbarColor;
	private int placeholderIdA = -536870913;
	private int placeholderIdB = -536870913;
	/**
	 * -1 in both this and pendingRequestType means no request is waiting; the permission paths set
	 * them together and clear them together.
	 */
	private int pendingPosition = -1;
	private int pendingRequestType = -1;
	private TextView titleView;
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean cacheBound;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean titleVisible = false;
	/**
	 * Each tick flips currentTimeView between visible and invisible, with titleVisible holding the
	 * state for the next tick.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});
	private static boolean firstRun = true;
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int initialRotation = -1;
	/**
	 * Track index from the launch intent, -1 when none or already played.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Copies the player's position to the seek bar and time label, showing 0:00 when the position
	 * is -1. It schedules itself again after 1000 ms while playing, so updates end once playback
	 * stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int value = audioService.getCurrentPosition();
				if (value != -1) {
					seekBar.setProgress(value);
					String position = TimeFormat.format(value);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(position);
					}
				} else {
					seekBar.setProgress(value);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
}
