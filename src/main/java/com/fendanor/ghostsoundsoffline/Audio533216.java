/*
 * Shows a fixed soundboard playlist in a RecyclerView and drives playback through a bound
 * AudioService, with an AudioCacheService for downloads and cached files. The playlist comes from
 * one of two places. It is either built straight from resource arrays, or loaded and expanded by
 * the Audio533216_PlaylistManager service, which answers through local broadcasts that
 * PlaylistManagerReceiver handles. Player buttons, list taps and context-menu items become service
 * intents. The active playlist is kept in step with the service's own copy. Setting a track as
 * ringtone, notification or alarm sound first passes the write-settings and storage-permission
 * steps, then hands off to SetRingtoneService. A track-info dialog is filled by a background
 * metadata task, and its state survives recreation through the saved instance Bundle.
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
import android.content.res.AssetFileDescriptor;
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
 * Acts as the click listener for the player buttons and as both the item-click and context-menu
 * listener of PlaylistAdapter; refreshList passes this activity for each of those roles when it
 * builds the adapter.
 */
public class Audio533216 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean autoScrollEnabled = true;
	/**
	 * Station index used only for the share fallback text; -1 means unset, and onCreate replaces
	 * it with StationNames.getDefaultIndex before anything reads it.
	 */
	int sourceIndex = -1;

	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	/**
	 * Dialog ids passed to showDialog; id 3 is the spinner shown while metadata loads and id 2
	 * shows the result, and onCreateDialog and onPrepareDialog switch on these values.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Last status or error line shown in the track title view; it is saved under "StatusText" and
	 * shown again in onCreate through setStatusText.
	 */
	private String statusText;
	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * Keeps the refresh menu item in the options menu; it is set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean refreshActionNeeded;
	/**
	 * Set by startActionProgress when the refresh menu item does not exist yet, so
	 * onCreateOptionsMenu can start the progress once the item is created; stopActionProgress
	 * clears it.
	 */
	private boolean progressPending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand;
	 * onStop and onRestart only save or reload through the manager when this is set.
	 */
	private boolean playlistExpandable;

	// Track info
	boolean showingTrackInfo;
	/**
	 * Compared with a live stream's uri in differsFromLastHtml; when the two are equal the lookup
	 * is skipped and empty metadata is shown. Volatile so the main thread sees writes made from
	 * other threads.
	 */
	volatile String lastHtmlResponse;
	/**
	 * Vertical scroll of the track-info description; read from the live ScrollView when state is
	 * saved, reapplied in onPrepareDialog, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Texts for the track-info dialog, filled by showTrackInfo and shown by onPrepareDialog; a
	 * null or empty value hides that section's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose metadata lookup is in progress; when it is found in saved state, onCreate treats
	 * the dialog as resuming and loads the playlist with max age 0.
	 */
	AudioItem gettingTrackInfoItem;

	private TextView currentTimeView;

	/**
	 * The running metadata lookup (live-stream, asset or audio task); it is cancelled when the
	 * spinner dialog is cancelled and in onDestroy, and cleared by showTrackInfo.
	 */
	TrackInfoLoader trackInfoTask;

	/**
	 * Playlist shown in the list; it is replaced by the manager's result on load or expand
	 * broadcasts, or by the service's own copy when that copy is the same list.
	 */
	private Playlist playlist;

	/**
	 * Background pass that reconciles each playlist track's cache entry with the files on disk,
	 * the network state and the service's playback state, and reports whether the list must be
	 * redrawn. The activity field must be assigned before execute, because doInBackground
	 * dereferences it without a check.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio533216 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] objects) {
			// Becomes true as soon as any cache entry changes; onPostExecute redraws the list only
			// in that case.
			boolean needRefresh = false;
			if (activity.playlist != null && activity.audioCacheService != null) {

				// Network state is read once, so every track in this pass is judged against the
				// same snapshot.
				boolean isConnected = NetworkState.isConnected();
				boolean isUnmetered = NetworkState.isUnmetered();

				if (activity.audioService != null) {
					// Determine if we're playing the current track list
					boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays a different playlist, no track here is the current
					// one, so every item is compared against the empty placeholder.
					AudioItem nowPlayingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					// isCancelled is checked on each iteration, so the cancel(true) in onStop ends
					// the pass between tracks.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean matchesNowPlaying = item.isSameAs(nowPlayingItem);

							if (activity.audioCacheService.hasEntry(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								// A pinned entry stays pinned only while connected and while its
								// file exists; otherwise it is unpinned. An unpinned DOWNLOADED
								// entry is pinned when both hold and reset to NONE when either
								// fails. For example, a downloaded track whose file was deleted
								// goes to NONE and triggers a redraw.
								if (cacheItem.pinned) {
									if (!(isConnected && activity.cachedFileExists(cacheItem.fileName))) {
										// Unpin the item.
										activity.audioCacheService.setItemPinned(key, false);
										needRefresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isConnected && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(key, true);
									} else {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are resumed only on an unmetered network, and
								// never for live streams or tracks that are not downloadable.
								if (isUnmetered && state == CacheItem.CacheState.QUEUED) {
									// Live streams cannot be downloaded
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isPlayingPlaylist || !matchesNowPlaying)) {
									// A track still marked PLAYING or STREAMING that is not the
									// service's current item of this playlist is marked STOPPED.
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
									needRefresh = true;
								}
							}

							// The current track takes its state from the service: playing and
							// streaming gives STREAMING, playing from a file gives PLAYING, and
							// paused gives PAUSED. When the service is neither playing nor paused,
							// continue leaves the entry as it was.
							if (isPlayingPlaylist && matchesNowPlaying) {
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemState(key, playState);
								needRefresh = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the pin and unpin reconciliation runs;
					// play states and queued downloads are left untouched.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.audioCacheService.hasEntry(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.pinned) {
									if (isConnected && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									// Unpin the item.
									activity.audioCacheService.setItemPinned(key, false);
								} else {
									// Unpinned entries in any state other than DOWNLOADED are
									// skipped without marking a redraw.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (isConnected && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(key, true);
									} else {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
									}
								}
								needRefresh = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// Boxed as an Object because the raw AsyncTask signature returns Object; onPostExecute
			// casts it back.
			return new Boolean(needRefresh);
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean needRefresh = (Boolean) o;
			// Skips the redraw after cancellation or when nothing changed, and guards against a
			// missing list or adapter.
			if (!isCancelled() && needRefresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the share sentence for an item: the title, then venue, city and region joined by ", "
	 * inside parentheses, then a space and the uri for remote items. With no title, the uri stands
	 * alone. For example, title "Howl" with city "Salem" and region "MA" gives "Howl (Salem, MA)".
	 * A null item formats an empty string into listening_to.
	 */
	private String buildListeningText(AudioItem item) {
		String listeningTo = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String venue = item.venue;
				String city = item.city;
				String state = item.region;
				boolean hasVenue = (venue != null && venue.length() > 0);
				boolean hasCity = (city != null && city.length() > 0);
				boolean hasState = (state != null && state.length() > 0);
				// Only the parts that are present are joined, so a lone region gives "title
				// (region)" with no stray commas.
				if (hasVenue || hasCity || hasState) {
					listeningTo = title + " (";
					if (hasVenue) {
						listeningTo = listeningTo + venue;
						if (hasCity) {
							listeningTo = listeningTo + ", " + city;
						}
						if (hasState) {
							listeningTo = listeningTo + ", " + state;
						}
					} else {
						if (hasCity) {
							listeningTo = listeningTo + city;
							if (hasState) {
								listeningTo = listeningTo + ", " + state;
							}
						} else {
							if (hasState) {
								listeningTo = listeningTo + state;
							}
						}
					}
					listeningTo = listeningTo + ")";
				} else {
					listeningTo = title;
				}
				// Remote items also carry their link, so the shared text points at the source.
				boolean hasLink = item.isRemote();
				if (hasLink) {
					if (listeningTo.length() > 0)
						listeningTo = listeningTo + " ";
					listeningTo = listeningTo + item.uri;
				}
			} else {
				// Falls back to the uri when the title is missing or empty; if the uri is empty
				// too, the text stays "".
				String albumTitle = item.uri;
				if (albumTitle != null && albumTitle.length() > 0) {
					listeningTo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, new Object[] { listeningTo });
	}

	/**
	 * Each code names the kind of sound to set. It is stored in pendingRequestCode and passed as
	 * the permission request code, and onRequestPermissionsResult maps it back to a
	 * RingtoneManager type.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;

	/**
	 * Request code for the system write-settings screen; it is distinct from 1–3 so
	 * onActivityResult can tell it apart.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * Pending sound kind and track index for a permission flow in progress; -1 means none. Both
	 * are saved across recreation, with the index stored under the key "PendingRequestType".
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Records the pending request and checks the storage permission. When the permission is
	 * missing it asks, showing a rationale dialog first when the platform advises one, and
	 * returns; onRequestPermissionsResult then finishes the job. When the permission is granted it
	 * sets the sound at once and clears the pending state.
	 */
	private void requestStorageThenSetSound(int requestType, int trackIndex) {
		pendingRequestCode = requestType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The OK button requests the permission with the stored code; Cancel, any other
			// button, or dismissing the dialog clears the pending request so no stale track is
			// used later.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio533216.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat
						.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
			return;
		}

		// An unknown requestType sets nothing, but the pending state is still cleared below.
		switch (requestType) {
		case REQUEST_RINGTONE_PERMISSION:
			setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_NOTIFICATION_PERMISSION:
			setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_ALARM_PERMISSION:
			setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi cacheRequest;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private PlaylistCacheTask playlistCacheTask;

	/**
	 * When true, the first track is played once the service connects or the list refreshes;
	 * onCreate sets it false.
	 */
	private boolean pendingPlayFirst;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; it is read only on a fresh start
	 * and reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Set in onRetainCustomNonConfigurationInstance during a configuration change so that
	 * onDestroy and onUserLeaveHint leave playback running. onPause resets it, and that reset runs
	 * before the flag is set again.
	 */
	private boolean retainingInstance;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One Toast is reused so that repeated repeat-mode messages replace each other instead of
	 * queueing.
	 */
	private Toast toast = null;

	private int toolbarColor;

	private int savedSeekPosition = -536870913;
	private int savedSeekLimit = -536870913;

	private AudioService audioService;
	private boolean audioServiceBound;
	private boolean serviceBindRequested;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * On connect it takes the service from the binder's serviceReference. If the service already
	 * holds this same list, it adopts the service's copy so both share the current index and
	 * state. If the service holds nothing, it gives the service this playlist. A service playing a
	 * different non-empty list is left alone. Any pending auto-play then runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;

			if (playlist != null && audioService != null) {
				Playlist emptyPlaylist = audioService.getPlaylist();
				if (emptyPlaylist != null && emptyPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(emptyPlaylist)) {
						// Use the service's playlist, since it is our playlist
						playlist = emptyPlaylist;
						// Each path that hands a playlist to the service sets playerType 1 and
						// turns auto-start off before any play request.
						audioService.playerType = 1;
						audioService.setAutoStart(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(emptyPlaylist);
						}
					}
				} else {
					// Nothing in the service: add our playlist to it
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoStart(false);
				}
				// An auto-play track wins over pendingPlayFirst and clears it, so at most one
				// track starts on connect.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlayFirst = false;
					return;
				}
				if (pendingPlayFirst) {
					playTrackAt(0);
					pendingPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy nulls it.
			audioServiceBound = false;
		}
	};

	/**
	 * Once bound, the cache service is pointed at the shared cache file first and only then merges
	 * this activity's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio533216_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * Control which of the ringtone, notification, alarm and share items appear in the item
	 * context menu, and whether onContextItemSelected acts on them.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	private boolean titleVisible = false;
	/**
	 * Each tick applies the current visibility and then flips the flag, so the time view
	 * alternates between shown and hidden.
	 */
	private BlinkTimer titleBlinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Created when the activity is constructed, so the Runnables posted from task callbacks run on
	 * that same thread and can touch dialogs.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Screen rotation captured in onCreate; onPause compares against it to tell a rotation apart
	 * from leaving the screen.
	 */
	private int initialRotation = -1;

	/**
	 * Copies the service position into the seek bar and the time label. A position of -1 shows
	 * "0:00". The runnable reposts itself every 1000 ms only while the service is playing, so it
	 * stops on its own once playback ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormat.format(position));
					}
				} else {
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					// Fire again after 1 second
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Negative positions are ignored; otherwise the tapped track is played and the analytics names
	 * are built.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;

		playTrackAt(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Encodes the action in the menu group id (1–4) and the track in the item id, which
	 * onContextItemSelected decodes. The ringtone entry is offered only on devices with phone
	 * service, and nothing is added for an index outside the playlist.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
		if (playlist == null)
			return;

		if (playlist.isValidIndex(itemPosition)) {
			AudioItem item = playlist.getItem(itemPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu) {
				if (hasPhoneService()) {
					menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (showNotificationMenu) {
				menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Title string used for analytics; it is the same resource as the toolbar title.
		return getString(R.string.Audio533216_activity_title);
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
		// Parent activity class names come from the activity_000_classes resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Back from the system write-settings screen, canWrite is checked again instead of trusting
	 * resultCode. When it was granted and a request is pending, the flow continues to the storage
	 * step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		default:
			break;
		case REQUEST_MANAGE_WRITE_SETTINGS:
			boolean canWriteSettings = canWriteSettings();
			if (canWriteSettings) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStorageThenSetSound(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Evaluates to "soundboard_event"; call sites compute it next to the analytics title.
	 */
	private static String buildEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Routes the player buttons to service intents. Play, pause and stop do nothing until the
	 * service is bound. Previous and next use the service when it is playing this playlist;
	 * otherwise they move the local index and redraw the list, or toast when there is no playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Starts from the playlist's current index, or from 0 when there is no
					// playlist.
					serviceIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
					startService(serviceIntent);

					buildEventName();
					getActivityTitleForAnalytics();

					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					return;
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					return;
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return;
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return;
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode nextMode;
				String toastMessage;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					nextMode = Playlist.ShuffleMode.SHUFFLE;
					toastMessage = getString(R.string.audio_shuffle_is_on);
				} else {
					nextMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastMessage = getString(R.string.audio_shuffle_is_off);
				}
				return;
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode nextMode = getRepeatMode();
				switch (nextMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				return;
			}
		}
	}

	/**
	 * Evaluates to SEQUENTIAL in every case, since mode is set before the null check, so the
	 * fallbacks inside are not reached.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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

	/**
	 * Reads the persisted repeat mode, defaulting to OFF, from the same preference file and key
	 * that setRepeatMode writes. valueOf throws on an unknown stored name. The playlist and
	 * service fallbacks apply only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences soundboardPreferences = getSharedPreferences("com.fendanor.ghostsoundsoffline.SoundBoardActivity", Context.MODE_PRIVATE);
		Playlist.RepeatMode mode = null;
		if (soundboardPreferences != null) {
			mode = Playlist.RepeatMode.valueOf(soundboardPreferences.getString("REPEAT_MODE",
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

	/**
	 * Decodes the track index from the item id and the action from the group id. Groups 1–3 go
	 * through write-settings and then storage permission before setting a sound; group 4 shares;
	 * groups 11–19 and 6 cover downloads, playback and track info. Any recognised group returns
	 * true even when its checks fail and nothing happens; only unknown groups or an item id of -1
	 * reach super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int trackIndex = menuItem.getItemId();
		if (trackIndex != -1) {
			// Set when the analytics event should be recorded
			boolean trackEvent = false;

			switch (menuItem.getGroupId()) {
			case 1:
				if (showRingtoneMenu) {
					if (canWriteSettings()) {
						requestStorageThenSetSound(REQUEST_RINGTONE_PERMISSION, trackIndex);
					} else {
						requestWriteSettingsThenSetSound(REQUEST_RINGTONE_PERMISSION, trackIndex);
					}
					return true;
				}
				break;
			case 2:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						requestStorageThenSetSound(REQUEST_NOTIFICATION_PERMISSION, trackIndex);
					} else {
						requestWriteSettingsThenSetSound(REQUEST_NOTIFICATION_PERMISSION, trackIndex);
					}
					return true;
				}
				break;
			case 3:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						requestStorageThenSetSound(REQUEST_ALARM_PERMISSION, trackIndex);
					} else {
						requestWriteSettingsThenSetSound(REQUEST_ALARM_PERMISSION, trackIndex);
					}
					return true;
				}
				break;
			case 4:
				if (showShareMenu) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String shareText = buildListeningText(item);
							if (shareText.length() == 0) {
								// When the built text is empty, the share falls back to naming the
								// current station.
								shareText = getString(R.string.listening_to, new Object[] { StationNames.getName(this, sourceIndex) });
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
			// Download-then-play. The PendingIntent built here plays the track in AudioService
			// with its index, playlist id, manager prefix, an optional title and a nested
			// PendingIntent that reloads the saved playlist file. Fresh IdGenerator request codes
			// keep these PendingIntents from being merged with earlier ones, because the extras
			// alone do not tell them apart.
			case 11: {
				int itemIndex = trackIndex;
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					// Live streams cannot be downloaded
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.fendanor.ghostsoundsoffline.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_MANAGER_PREFIX",
								Audio533216_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TITLE", title);
						}
						Intent loadIntent = Audio533216_PlaylistManager.createLoadIntent(this, "Audio533216_playlist.json");
						playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// Calls the bound cache service directly; otherwise it starts the
							// service with a DOWNLOAD intent that carries the same uri and
							// autoplay intent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", item.uri);
								intent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY", true);
								intent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							trackEvent = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			}
			// Queues a download with no autoplay, through the bound service or a DOWNLOAD intent
			// with AUTOPLAY false.
			case 12: {
				int itemIndex = trackIndex;
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(item.uri);
						} else {
							Intent intent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", item.uri);
							intent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it the case does nothing.
			case 13: {
				int itemIndex = trackIndex;
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break;
			}
			// Both groups play the chosen track and record the analytics event.
			case 14:
			case 15: {
				playTrackAt(trackIndex);
				trackEvent = true;
				break;
			}
			// Pause is sent only when the service holds this playlist and the chosen track is its
			// current one.
			case 16: {
				int itemIndex = trackIndex;
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrentPlaylist && playlist.isCurrentIndex(itemIndex)) {
						audioService.playerType = 1;
						audioService.setAutoStart(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
						return true;
					}
				}
				break;
			}
			// Stop follows the same rule as pause: this playlist in the service and the chosen
			// track current.
			case 17:
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 1;
						audioService.setAutoStart(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
						return true;
					}
				}
				break;
			// Rewinds to 0. For the current track the service seeks and the cache records position
			// 0; for any other track only the cache progress is reset, which needs the cache
			// service. The list is redrawn when anything changed.
			case 18: {
				int itemIndex = trackIndex;
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean updated = false;
					if (isCurrentPlaylist && playlist.isCurrentIndex(itemIndex)) {
						audioService.playerType = 1;
						audioService.setAutoStart(false);
						int seekPosition = 0; // start at beginning of track
						audioService.seekTo(seekPosition);
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(itemIndex), seekPosition);
						updated = true;
					} else {
						if (audioCacheService != null) {
							int seekPosition = 0;
							audioCacheService.setItemProgress(playlist.getUri(itemIndex), seekPosition);
							updated = true;
						}
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			// Deletes the cached copy, through the bound service or a DELETE intent.
			case 19: {
				int itemIndex = trackIndex;
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(item.uri);
						} else {
							Intent intent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", item.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			}
			// Stores the item and shows the spinner dialog; onPrepareDialog then starts the
			// metadata lookup for gettingTrackInfoItem.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						item.type.isLiveStream();
						gettingTrackInfoItem = item;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}

			if (trackEvent) {
				buildEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Sets up the list, restores saved state, and picks how the playlist is obtained. If the
	 * manager service is not already busy, an expandable playlist is loaded from its saved file
	 * and a plain one is built from the resource arrays and shown at once. If the manager is busy,
	 * only the flags are restored, and progress is shown while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio533216_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceIndex == -1) {
			sourceIndex = StationNames.getDefaultIndex(this);
		}

		boolean resumingTrackInfo = false;

		// Each key read here matches a key written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtmlResponse = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				resumingTrackInfo = true;
			}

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

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingRequestType", -1);
		}

		Intent intent = getIntent();

		// Launch extras are read only on a fresh start, so a rotation does not replay the
		// auto-play track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingPlayFirst = false;
		boolean isExpanding = Audio533216_PlaylistManager.isLoadingOrExpanding(this);
		if (!isExpanding) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio533216_track_types, R.array.Audio533216_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;

				// Saved playlists up to 86400000 ms old are accepted, which is 24 × 60 × 60 ×
				// 1000, one day.
				long maxAgeMilliseconds = 86400000L;
				if (showingTrackInfo || resumingTrackInfo) {
					// While the track-info dialog is shown or being resumed, a max age of 0 is
					// passed instead.
					maxAgeMilliseconds = 0;
				}
				loadPlaylistWithMaxAge(maxAgeMilliseconds);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio533216/playlist_973757_856181_533216";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio533216_track_files,
						R.array.Audio533216_track_titles, R.array.Audio533216_track_descriptions,
						R.array.Audio533216_track_types);
				// The builder returned by fromResources is configured and built; the shuffle and
				// repeat modes come from the activity's getters so the list starts with the
				// persisted repeat mode.
				resourceBuilder.type = Playlist.PlaylistType.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}

		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio533216_track_types, R.array.Audio533216_track_files);
				refreshActionNeeded = playlistExpandable;
			}
			if (Audio533216_PlaylistManager.isExpanding(this))
				startActionProgress();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation at creation is kept for the comparison in onPause.
		WindowManager wm = (WindowManager) getSystemService("window");
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	/**
	 * Seeds the manager with an empty named playlist that carries the modes and owner class, then
	 * asks it to expand the resource arrays into the named file and save the result. Progress is
	 * shown until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.fendanor.ghostsoundsoffline.Audio533216.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio533216_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio533216/playlist_973757_856181_533216";
		builder.type = Playlist.PlaylistType.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio533216_PlaylistManager.setLoadedPlaylist(builder.build());

		serviceIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533216_track_files);
		serviceIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533216_track_titles);
		serviceIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533216_track_descriptions);
		serviceIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533216_track_types);
		serviceIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533216_playlist.json");
		serviceIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		startActionProgress();
	}

	/**
	 * Asks the manager to load the saved playlist file if it is younger than ms; the answer comes
	 * back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expansion.
	 */
	private void loadPlaylistWithMaxAge(long ms) {
		Intent serviceIntent = new Intent("com.fendanor.ghostsoundsoffline.Audio533216.PlaylistManager.action.LOAD", null,
				this, Audio533216_PlaylistManager.class);
		serviceIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533216_playlist.json");
		serviceIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", ms);
		startService(serviceIntent);
	}

	/**
	 * The spinner dialog cancels the running lookup on cancel and removes itself, so the next
	 * showDialog builds a fresh one. The info dialog inflates a view kept in trackInfoView for
	 * onPrepareDialog; OK or cancel clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		default:
			return super.onCreateDialog(id);
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		}
	}

	/**
	 * The share action is pinned to the toolbar or removed. The refresh item is kept only when
	 * refreshActionNeeded, and a progress request made before the menu existed starts now that the
	 * item is there.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (showShareAction) {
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

		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startActionProgress();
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
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops playback when the activity really ends; a configuration change, marked by
	 * retainingInstance, leaves it playing. The lookup task is cancelled and the service reference
	 * dropped.
	 */
	@Override
	protected void onDestroy() {
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the toolbar items and hands anything not processed to super. The shuffle items leave
	 * processed false, so they reach super. The repeat items act only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.RepeatMode repeatMode;
		boolean processed = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			processed = true;
			break;
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				processed = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				processed = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				processed = true;
			}
			break;
		}

		case R.id.share: {
			String shareText = "";
			// Prefers the service's now-playing text, skipping the no_track placeholder, and
			// appends the current item's uri when it is remote. Otherwise the selected playlist
			// item is used, and a station-name sentence is the last fallback.
			if (audioService != null && audioService.isActive()) {
				String trackTitle = audioService.getNowPlayingText();
				if ((trackTitle != null && trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, new Object[] { trackTitle });
				}
				AudioItem nowPlayingItem = audioService.getCurrentItem();
				if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + nowPlayingItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem selectedItem = playlist.getCurrentItem();
				shareText = buildListeningText(selectedItem);
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, new Object[] { StationNames.getName(this, sourceIndex) });
			}
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(intent);
			processed = true;
			break;
		}

		// Saves the scroll position before expansion replaces the list.
		case R.id.refresh:
			saveListIndex();

			expandPlaylist();

			buildEventName();
			getActivityTitleForAnalytics();

			processed = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			processed = true;
			break;
		}

		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return processed;
	}

	/**
	 * While playing, pausing the screen stops playback unless the rotation differs from the one
	 * captured in onCreate, which marks a rotation. If no display is available, playback keeps
	 * going. The list position is always saved and retainingInstance is reset.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		boolean bring7ToForeground = true;
		if (audioService != null && audioService.isPlaying()) {
			WindowManager wm = (WindowManager) getSystemService("window");
			Display display = wm.getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				// Only stop playback when the pause is not caused by a rotation
				if (initialRotation != rotation) {
					bring7ToForeground = false;
				}
				if (bring7ToForeground == true) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}

		saveListIndex();

		retainingInstance = false;
	}

	/**
	 * For the info dialog, each section's heading, divider and text are shown only when that field
	 * is non-empty and hidden with GONE otherwise; nothing is done unless showingTrackInfo is set.
	 * For the spinner dialog, the metadata lookup for gettingTrackInfoItem is started here, so it
	 * begins each time the dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = trackInfoTitle;
					if (title != null && title.length() > 0) {
						textView.setText(title);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new description text has been
						// laid out; an earlier scrollTo could be clamped against the old content
						// height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			} else {
				return;
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				// Live streams use LiveStreamInfoTask unless their uri equals lastHtmlResponse, in
				// which case empty metadata is shown at once.
				if (item.type.isLiveStream()) {
					if (differsFromLastHtml(item.uri)) {
						gettingTrackInfoItem = item;

						trackInfoTask = new LiveStreamInfoTask(new ResultListenerHolder.ResultListener() {
							@Override
							public void onResult(TrackMetadata result) {
								showTrackInfo(item, result);
							}
						});
						((LiveStreamInfoTask) trackInfoTask).execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					gettingTrackInfoItem = item;
					ResultListenerHolder.ResultListener listener = new ResultListenerHolder.ResultListener() {
						@Override
						public void onResult(TrackMetadata result) {
							showTrackInfo(item, result);
						}
					};
					if (item.isAsset()) {
						trackInfoTask = new AssetInfoTask(listener);
						try {
							String uri = item.uri;
							// Assets live under the playlist folder; for example, folder "sounds"
							// and uri "wail.mp3" open "sounds/wail.mp3", and a null or empty
							// folder leaves the uri unchanged.
							String path = playlist != null ? playlist.folder : null;
							if (path != null && !"".equals(path)) {
								uri = path + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// When the asset cannot be opened, the lookup state is cleared and the
							// spinner is swapped for an error alert on the handler thread.
							e.printStackTrace();

							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);

										new AlertDialog.Builder(Audio533216.this)
												.setTitle(android.R.string.dialog_alert_title)
												.setMessage(R.string.error_opening_data_source)
												.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
													}
												}).create().show();
									}
								});
							}
						}
					} else {
						// Other tracks are read by AudioTask straight from their uri.
						trackInfoTask = new AudioTask(listener);
						((AudioTask) trackInfoTask).execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item to look up, the spinner is replaced by the same error alert.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);

							new AlertDialog.Builder(Audio533216.this)
									.setTitle(android.R.string.dialog_alert_title)
									.setMessage(R.string.error_opening_data_source)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}).create().show();
						}
					});
				}
			}
		}
	}

	/**
	 * True only for a non-null uri different from lastHtmlResponse; a null uri counts as not
	 * different.
	 */
	private boolean differsFromLastHtml(String uri) {
		return uri != null && !uri.equals(lastHtmlResponse);
	}

	/**
	 * Clears the lookup state at once, then swaps the spinner for the info dialog on the handler
	 * thread. Real metadata adds the song title two lines below the item title and builds a
	 * status, listener and bitrate block; the empty marker, compared by identity, gives just the
	 * item title. Artist, album and year are set to "", so those sections stay hidden.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					String invariantText = "";
					String shoutcast = "";
					if (result != null && result != TrackMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						String title = (result.getSongTitle().length() > 0) ? item.title + newLine + newLine + result.getSongTitle() : item.title;
						trackInfoTitle = title;

						// A nonzero status counts as online; listener counts and bitrate are
						// formatted into their string resources one per line.
						String statusDescription = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast = statusDescription + newLine + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) }) + newLine + getString(R.string.metadata_peak_listeners, new Object[] {
								Integer.valueOf(result.peakListeners) }) + newLine + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) }) + newLine
								+ getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) });
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = invariantText;
					trackInfoAlbum = invariantText;
					trackInfoYear = invariantText;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					differsFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Forget the track info lookup and the item it was for
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/**
	 * Put the track info fields into the track info view, if it exists
	 */
	void updateTrackViews() {
		setTrackInfoTexts(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
	}

	/**
	 * Checks the radio item that matches the persisted repeat mode; any mode other than ONE_TRACK
	 * or ALL_TRACKS checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemIdToCheck = R.id.repeat_mode_off;
				switch (repeatMode) {
				default:
					break;
				case ONE_TRACK:
					itemIdToCheck = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemIdToCheck = R.id.repeat_mode_all;
					break;
				}
				MenuItem radioItem = subMenu.findItem(itemIdToCheck);
				if (radioItem != null) {
					radioItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code chooses the sound type and pendingTrackIndex supplies the track. An empty
	 * grantResults, which the platform returns when the request is interrupted, counts as denied.
	 * The pending state is cleared in every case, including denial and unrelated codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {
		case REQUEST_RINGTONE_PERMISSION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case REQUEST_NOTIFICATION_PERMISSION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case REQUEST_ALARM_PERMISSION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;

	}

	/**
	 * For expandable playlists, coming back to the screen re-expands an EXPANDED playlist or
	 * reloads a SAVED one with the one-day limit; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Audio533216_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change so onDestroy does not stop playback.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog is showing;
	 * otherwise the key is not written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastHtmlResponse);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);

		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
		outState.putInt("PendingRequestCode", pendingRequestCode);
		outState.putInt("PendingRequestType", pendingTrackIndex);
	}

	/**
	 * Binds to SoundboardService once; serviceBindRequested blocks a second bind until onStop
	 * resets it. The audio, ringtone and playlist-manager receivers are each registered only when
	 * not already present, and onStop unregisters them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.fendanor.ghostsoundsoffline.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fendanor.ghostsoundsoffline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fendanor.ghostsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fendanor.ghostsoundsoffline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fendanor.ghostsoundsoffline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fendanor.ghostsoundsoffline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fendanor.ghostsoundsoffline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fendanor.ghostsoundsoffline.Audio533216.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fendanor.ghostsoundsoffline.Audio533216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fendanor.ghostsoundsoffline.Audio533216.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fendanor.ghostsoundsoffline.Audio533216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fendanor.ghostsoundsoffline.Audio533216.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cache pass, unbinds, unregisters all receivers, and drops the cached title and seek-bar
	 * views so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			boolean isSavingOrExpanding = Audio533216_PlaylistManager.isSavingOrExpanding(this);
			if (!isSavingOrExpanding) {
				savePlaylist();
			}
		}

		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;

		stopActionProgress();
	}

	/**
	 * The playlist is handed to the manager through its static slot before the SAVE intent is
	 * sent; nothing is saved when there is no playlist.
	 */
	private void savePlaylist() {
		if (playlist == null) {
			return;
		}
		Intent playlistManagerIntent = new Intent("com.fendanor.ghostsoundsoffline.Audio533216.PlaylistManager.action.SAVE", null, this, Audio533216_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533216_playlist.json");
		Audio533216_PlaylistManager.setLoadedPlaylist(playlist);
		startService(playlistManagerIntent);
	}

	/**
	 * Applies the mode to the service and the playlist and persists it synchronously with commit,
	 * so getRepeatMode reads it back at once. A toast appears only for a non-empty message; the
	 * menu path passes null and shows none.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences soundboardPreferences = getSharedPreferences("com.fendanor.ghostsoundsoffline.SoundBoardActivity", Context.MODE_PRIVATE);
		if (soundboardPreferences != null) {
			SharedPreferences.Editor prefsEditor = soundboardPreferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int primaryDark) {
		// A primary color of -1 is ignored and the previous toolbar color kept.
		if (primary != -1)
			toolbarColor = primary;
	}

	/**
	 * Leaving by the home button stops playback unless a configuration change is in progress.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets the local current index even without a service. The item is taken from the adapter, and
	 * only when it exists and the service is bound does the play intent go out with the index. If
	 * the connection flag is down, the same intent is used to bind again. The title view reference
	 * is dropped so setStatusText looks it up again.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? ((AudioItem) adapter.getItem(position)) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;

			if (!audioServiceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Caches the title view on first use; the text is kept in statusText even when the view cannot
	 * be found.
	 */
	private void setStatusText(String statusText2) {
		statusText = statusText2;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * False for a null or empty name or an unbound cache service; otherwise checks the cached path
	 * on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	// Hands the loaded playlist to the service, keeping the service's current track when it plays the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service list differs from the current playlist and is not the same list as the
		// new one, the service is left untouched. Otherwise the current index is kept when it
		// still points at the now-playing item; if not, the new list is searched by item and then
		// by uri. For example, when the now-playing track moved from index 4 to 6, index 6 is
		// found and set. A service with no playlist simply receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist livePlaylist = audioService.getPlaylist();
			if (livePlaylist != null) {
				// This is called before the matches check below; the comparison relies on it.
				Playlist.prepare();
				if (!livePlaylist.matches(playlist)) {
					if (!livePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = livePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(livePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null) {
							index = newPlaylist.indexOf(nowPlayingItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(nowPlayingItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackContext = audioService.getPlaylistContext();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED redraws
	 * the list, POSITION_CHANGED moves the seek bar and time label, and ERROR shows the message as
	 * status. The registered TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED actions match no branch
	 * here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.fendanor.ghostsoundsoffline.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.STATE");
				int playerType = intent.getIntExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fendanor.ghostsoundsoffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.fendanor.ghostsoundsoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormat.format(seekPosition));
					}
				}
			} else if ("com.fendanor.ghostsoundsoffline.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when both the service and the playlist exist and the service holds this same
		// list.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else {
				if ("com.fendanor.ghostsoundsoffline.SetRingtoneService.ERROR".equals(action)) {
				}
			}
		}
	}

	/**
	 * Below API 23 there is no runtime check for writing system settings, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Records the pending request and, after confirmation, opens the system write-settings screen
	 * for this package; onActivityResult picks up from there. Cancelling clears the pending
	 * request.
	 */
	private void requestWriteSettingsThenSetSound(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String requestMessage = getString(R.string.write_settings_permission_request);
		showConfirmDialog(requestMessage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.fendanor.ghostsoundsoffline"));
					startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
					break;
				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons, which the which argument tells apart; back or an outside
	 * touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create();

		dialog.show();
	}

	/**
	 * Only a reported phone type of NONE counts as no phone; a missing TelephonyManager is treated
	 * as having one.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Requires mounted external storage, a valid track index, a track that is not a live stream,
	 * and phone service for ringtones. When all hold, the item, its folder and the type go to
	 * SetRingtoneService; every failure shows its own toast.
	 */
	private void setTrackAsSound(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item != null) {
				if (!item.type.isLiveStream()) {
					if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's playlist,
	 * reapply the persisted modes, sync the service and redraw; only the loaded case saves again
	 * here. PLAYLIST_NOT_LOADED starts an expansion. An ERROR status name that does not match
	 * PlaylistStatus makes valueOf throw.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fendanor.ghostsoundsoffline.Audio533216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// previous playlist.
				final boolean isCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio533216_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					savePlaylist();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.fendanor.ghostsoundsoffline.Audio533216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.fendanor.ghostsoundsoffline.Audio533216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean isCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio533216_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				stopActionProgress();

				return;
			} else if ("com.fendanor.ghostsoundsoffline.Audio533216.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					default:
						break;
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopActionProgress();
						return;
					}
				}
			}
		}
	}

	/**
	 * Collapses the refresh item's action view when the item exists and always clears the pending
	 * flag.
	 */
	void stopActionProgress() {
		final MenuItem localMenuItem = refreshMenuItem;
		if (localMenuItem != null) {
			MenuItemCompat.collapseActionView(localMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Expands the refresh action view at once, or marks the progress as pending so
	 * onCreateOptionsMenu starts it after the menu is built.
	 */
	private void startActionProgress() {
		final MenuItem localMenuItem = refreshMenuItem;
		boolean pendProgress;
		if (localMenuItem != null) {
			MenuItemCompat.expandActionView(localMenuItem);
			pendProgress = false;
		} else {
			// The menu is not ready yet; start the progress once it is created
			pendProgress = true;
		}
		progressPending = pendProgress;
	}

	/**
	 * Creates the adapter on first use and afterwards swaps in the current playlist, then scrolls
	 * to the saved position. With a bound service, an auto-play track or a pending first-track
	 * play runs only when the service is stopped, or paused on a different list. The auto-play
	 * track is used up either way.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
		if (currentAdapter == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio533216);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (pendingPlayFirst) {
					boolean isSamePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrackAt(0);
					}
				} else {
					return;
				}
			}
			pendingPlayFirst = false;
		}
	}

	/**
	 * Saves the first fully visible row for refreshList to scroll back to; -1, returned when no
	 * row is fully visible, is saved as 0.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					editor.commit();
				}
			}
		}
	}
}
