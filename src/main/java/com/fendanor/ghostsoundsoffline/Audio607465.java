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
import android.graphics.PorterDuff;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Also acts as the click listener for every transport button and, through PlaylistAdapter, as the
 * row-click and row-context-menu listener; refreshList passes this activity to the adapter in both
 * listener roles.
 */
public class Audio607465 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Visual controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private int lastRotation = -1;

	// Playlist and list display
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// State variables
	private Playlist playlist;
	private SeekBar seekBar;
	private AudioCacheApi currentRequest;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted here run on
	 * the UI thread; task callbacks use it to remove the progress dialog and to show the track
	 * info dialog.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * -1 means no station has been chosen yet; onCreate replaces it with StationNames' default,
	 * and the share actions use that station's name as fallback text.
	 */
	int stationIndex = -1;

	// Track Info dialog
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
	/**
	 * Inflated once in onCreateDialog and kept so that onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, saved across recreation and reapplied after layout in
	 * onPrepareDialog; showTrackInfo resets it to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * True from showTrackInfo until the info dialog is confirmed or cancelled; onPrepareDialog
	 * fills the view only while it is set, and it is persisted so a recreated activity knows the
	 * dialog was up.
	 */
	boolean showingTrackInfo;

	/**
	 * Last text passed to setTitleText; it is persisted and compared against the no_track string
	 * to decide whether service text may overwrite the title.
	 */
	private String statusText;
    /**
     * These six strings feed the info dialog; a null or empty value hides that section's heading,
     * divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	
	/**
	 * Track whose info is being fetched; non-null means a lookup is in progress, and it is saved
	 * as a Parcelable so a recreated activity can start the lookup again.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoLoader infoTask;
	/**
	 * URI of a live stream whose status page was rejected; written from a task error callback and
	 * read by isNewHtml so that URI is not fetched again, hence volatile.
	 */
	volatile String lastBadHtml;

	// Menu items
	private MenuItem refreshMenuItem;
	
	// Blinking current time while stopped or paused
	private boolean blinkVisible = false;
	/**
	 * Each tick flips currentTimeView between shown and hidden: blinkVisible starts false, so the
	 * first tick hides the text and sets the flag true, the second shows it again, and so on until
	 * stopBlinking.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if ( currentTimeView != null ) {
				if ( blinkVisible ) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Cache background task
    private CacheSyncTask cacheSyncTask;

	// Local broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Obtained in onCreate before onStart, which registers all three receivers on it; onStop
	 * unregisters them from the same instance.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static boolean sharedEnabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Get the event name for this activity.
	 *
	 * @return The value to use for the analytics "event" parameter for this activity.
	 */
	private static String getEventName() {
		// "Audio".toLowerCase() yields "audio", so this always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	// Returns a string to use for the analytics page title for this activity.
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio607465_activity_title);
	}

	@Override
	// Returns a string to use for the analytics "type" parameter for
	//  the pageview event for this activity.
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	/**
	 * Returns a Boolean indicating whether this activity handles it
	 *  own custom window color change functionality, or the standard
	 *  window color change functionality is used when the window color
	 *  menu item is invoked.
	 *
	 * @return true if this activity handles it own custom window
	 *  color change functionality, false if the standard window
	 *  color change functionality is to be used.
	 */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	// Returns a string array containing the class names for this activities
	// parent activity, and all of its parent activities, in order from
	// the most direct parent to the most distant ancestor.
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected void setContentView() {
        // audio_main must provide the recycler, the music_controls stub and contentAdLayout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    // Returns a boolean indicating whether or not this
    // activity is a detail activity.
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
	// Returns a boolean indicating whether this activity shows a toolbar.
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	// Returns a Boolean indicating whether this activity's parent chain is reachable.
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	// Audio playback service
	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected; bindRequested covers the gap between
	 * bindService and the callback so onStart does not bind twice. onStop clears both so the next
	 * start binds again.
	 */
	private boolean serviceBound;
	private boolean bindRequested = false;

	// Audio cache service
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;

    /**
     * True when the resource track list must be expanded by the playlist manager; it decides
     * saving in onStop and reloading in onRestart, and it is persisted across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the service and playlist are both ready;
     * onServiceConnected and refreshList clear it after use.
     */
    private boolean pendingAutoPlay;

	// To allow playing a track when clicked on
	private int autoPlayTrack = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio607465_activity_title);

		// Inflate the music controls
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is optional in the layout. With the inflated id set to NO_ID the inflated root
		// keeps its own id, which onToolbarSwatchReady later finds as R.id.music_controls; a
		// failed inflate hides the stub.
		if ( musicControlsStub != null ) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if ( musicControlsStub.inflate() == null ) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
		// other buttons only need their listener once.
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if ( prevButton != null ) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if ( nextButton != null ) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( shuffleButton != null ) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if ( repeatButton != null ) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler is required by this layout and is used without a null check throughout.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Kept when the field was already set; otherwise the default station index is used.
		if ( stationIndex == -1 ) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		// Restore the saved track info state
		boolean gettingTrackInfo;
		// Key names here must match those written in onSaveInstanceState. A saved pendingItem
		// forces gettingTrackInfo true, which changes the max age passed to loadPlaylist below.
		if ( savedInstanceState != null ) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingItem != null ) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts back the title that was on screen before recreation.
			if ( statusText != null ) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionType = savedInstanceState.getInt("PendingRequestCode", PERMISSIONS_NONE);
			pendingTrackIndex = savedInstanceState.getInt("PendingRequestType", -1);
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		// Only a fresh launch reads the auto-play extra, so recreation after rotation does not
		// start the track again.
		if ( intent != null && savedInstanceState == null ) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// When the manager is idle, an expandable list is requested from it asynchronously: the
		// max age is 86400000 ms (24 hours) normally, or 0 while track info is shown or being
		// fetched. A plain list is built here synchronously instead.
		if ( !Audio607465_PlaylistManager.isLoadingOrExpanding(this) ) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio607465_track_types, R.array.Audio607465_track_files);
			if ( playlistExpandable ) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// Builds the playlist from the four parallel resource arrays (files, titles,
				// descriptions, types) with the saved shuffle and repeat modes; refreshList then
				// attaches it to the recycler.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio607465/playlist_973757_856181_607465";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
						R.array.Audio607465_track_files,
						R.array.Audio607465_track_titles,
						R.array.Audio607465_track_descriptions,
						R.array.Audio607465_track_types);
				trackBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// The manager is already loading or expanding, so no new request is made; its result
			// arrives through PlaylistManagerReceiver once onStart registers it. Only a fresh
			// start recomputes the expandable flag, because a restored one was read above.
			if ( savedInstanceState == null ) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio607465_track_types, R.array.Audio607465_track_files);
			}
			if ( Audio607465_PlaylistManager.isExpanding(this) ) {
				// Shows the refresh progress for a running expansion; if the menu item does not
				// exist yet, startRefreshIndicator only records that it should start later.
				startRefreshIndicator();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( defaultDisplay != null ) {
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 means no toolbar text color is known yet, so applyToolbarTheme takes the colors from
		// the theme attribute.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner again into the same container once the delayed ad load fires.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Bind to the audio service and register the local broadcast receivers
	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// Bind audio playback service if it's not already bound
		if ( !serviceBound && ! bindRequested ) {
			bindRequested = true;

			Intent playIntent = new Intent("com.fendanor.ghostsoundsoffline.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 0);

			bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
		}

		// Register local AudioService broadcast receiver
		if ( audioServiceReceiver == null ) {
			// These action strings must match the ones tested in AudioServiceReceiver.onReceive.
			IntentFilter filter = new IntentFilter("com.fendanor.ghostsoundsoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.fendanor.ghostsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fendanor.ghostsoundsoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.fendanor.ghostsoundsoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.fendanor.ghostsoundsoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register local SetRingtoneReceiver broadcast receiver
        if ( setRingtoneReceiver == null ) {
            // Ringtone service outcome broadcasts.
            IntentFilter filter = new IntentFilter("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fendanor.ghostsoundsoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null ) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

		// Register local PlaylistManagerReceiver broadcast receiver
		if ( playlistManagerReceiver == null ) {
			// These action strings must match the ones tested in
			// PlaylistManagerReceiver.onReceive.
			IntentFilter filter = new IntentFilter("com.fendanor.ghostsoundsoffline.Audio607465.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fendanor.ghostsoundsoffline.Audio607465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fendanor.ghostsoundsoffline.Audio607465.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fendanor.ghostsoundsoffline.Audio607465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fendanor.ghostsoundsoffline.Audio607465.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls from whatever service reference exists now; the full refresh
		// happens again when the binding connects.
		updateControls();
	}

	// Unbind from the service and unregister the local broadcast receivers
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if it hasn't been saved yet
		if ( playlistExpandable && ! Audio607465_PlaylistManager.isSavingOrExpanding(this) ) {
			savePlaylist();
		}

        // Cancels any running cache sync so it cannot touch this activity after it stops.
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		// Disconnect from the services
		if ( serviceBound ) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister local AudioService broadcast receiver
		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

        // Unregister local SetRingtoneReceiver broadcast receiver
        if ( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

		// Unregister local PlaylistManagerReceiver broadcast receiver
		if ( playlistManagerReceiver != null ) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Null out views which are looked up again on start
		titleView = null;
		seekBar = null;

		// Stop refresh indicator
		stopRefreshIndicator();
	}

	@Override
	// Handle the action bar swatch being ready or changing
	protected void onToolbarSwatchReady(int containerColor, int textColor) {
		// -1 means no container color; otherwise the music controls bar takes the toolbar color so
		// both match.
		if ( containerColor != -1 ) {
			toolbarColor = containerColor;

			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if ( musicControlsLayout != null ) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		// textColor may be -1, in which case the theme's colors are used.
		applyToolbarTheme(textColor);
	}
	
	// Save where we were if we're going to background
	@Override
	protected void onPause() {
		super.onPause();
			
		// Writes the list position that refreshList restores on the next display.
		saveListPosition();
		
		// Cleared on every pause, so it only stays true between a configuration-change retain and
		// the following pause.
		retainingInstance = false;
	}

    @Override
    protected void onResume() {
        super.onResume();

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload or re-expand an expandable playlist
		if ( playlistExpandable ) {
			AdHelper.reset();
			PlaylistStatus playlistStatus = Audio607465_PlaylistManager.readStatus(this);
			// EXPANDED re-runs the expansion and skips the load.
			if ( playlistStatus == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			// SAVED reloads the stored list if it is younger than 24 hours; any other status
			// leaves the current list untouched.
			if ( playlistStatus == PlaylistStatus.SAVED ) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system screen for modifying settings: if permission now exists and a track
		// was waiting, the sound setting resumes with the stored type and index; otherwise the
		// pending request is dropped.
		if ( requestCode == REQUEST_WRITE_SETTINGS ) {
			if ( canWriteSettings() ) {
				if ( pendingPermissionType != PERMISSIONS_NONE && pendingTrackIndex != -1 ) {
					setTrackAsSound(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = PERMISSIONS_NONE;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are the context menu group ids, because setTrackAsSound passes its
		// ringtoneType as the permission request code; each maps to its RingtoneManager type here.
		switch ( requestCode ) {
			case RINGER_ID:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_ID:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_ID:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending state is cleared after every result, granted or not, so a later result cannot
		// reuse a stale track index.
		pendingPermissionType = PERMISSIONS_NONE;
		pendingTrackIndex = -1;
	}
	
	// Show either the play or the pause button
	private void updatePlayPauseButtons(boolean pushed) {
		// Only show as playing if this activity's playlist is the one playing
		boolean isPlaying = pushed && isPlayingThisPlaylist();

		// Handle the Play button
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			if ( isPlaying ) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Handle the Pause button
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			if ( isPlaying ) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// The Audio playback service connection
	private ServiceConnection playbackConnection = new ServiceConnection() {
		// Save the connection when it's established
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service object; nothing below runs until this
			// callback sets audioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;

			// Refreshes the controls from the service's current state before the playlists are
			// reconciled.
			updateControls();

			// Blink the current time while this playlist is paused
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// If we have a playlist, and the audio service's playlist is either empty
			//  or identical to the current playlist, then use the same playlist
			//  in both places.
			if ( playlist != null && audioService != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoStart(false);
				} else {
					if ( playlist.isSamePlaylist(servicePlaylist) ) {
						// Use the service's playlist as our playlist
						playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);

                        // Refresh adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist(servicePlaylist);
                        }
					}
				}

				// If we're supposed to start playing, do so
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			// The indicators always show the saved preferences, not the service's modes.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		// Mark the connection ended when it's broken
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Save the connection when it's established
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Once connected, the cache service is told the file names to use for its current data
            // and for the data to merge in.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheServiceBound = true;

            // Set manager filenames for audio cache service
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio607465_cache.dat");
        }

        // Mark the connection ended when it's broken
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            currentRequest = null;
        }
    };

    /**
     * The playlist's current index is set before the lookup. The track is found through the
     * adapter, so nothing plays if no adapter is attached or it returns no item. The whole
     * playlist goes to the service and the index rides in TRACK_INDEX.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Play the selected track
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if ( adapter != null ) {
            item = (AudioItem) adapter.getItem(index);
        }
        if ( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoStart(false);

            // Play this track
            Intent loadIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            loadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", index);

            startService(loadIntent);

            // Dropping the cached view makes the next setTitleText find the title view again.
            titleView = null;

            // If service isn't bound, bind to it, so we get its callbacks
            if ( !serviceBound ) {
                bindRequested = true;
                bindService(loadIntent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

	// Save the track info and menu state
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Written only when a lookup is running, so onCreate sees null otherwise.
		if ( pendingItem != null ) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while it is shown;
        // otherwise the last stored value is written.
        if ( showingTrackInfo && trackInfoView != null ) {
            View infoView = trackInfoView.findViewById(R.id.scrollview);
            if ( infoView != null ) {
                trackInfoScrollY = infoView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// These two flags make a recreated activity start the refresh indicator and keep the
		// refresh menu item.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
		// The key names are paired as written here and in onCreate and must stay matched.
		savedInstanceState.putInt("PendingRequestCode", pendingPermissionType);
		savedInstanceState.putInt("PendingRequestType", pendingTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// All state is restored in onCreate from the same bundle.
		super.onRestoreInstanceState(savedInstanceState);
	}

    // Set up track info dialog
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
		// runs before each showing and fills in content.
		switch (id) {
            case TRACK_INFO_DIALOG_ID:{
                // Inflated without a parent because AlertDialog hosts it; the view is kept in
                // trackInfoView for later filling.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming or cancelling ends the showing state, so a recreated
                                // activity does not treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                // Indeterminate spinner shown while metadata is fetched; the fetch itself is
                // started in onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog, so the next request
                        // creates a fresh one and starts a new lookup.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				// Each section (heading, divider, text) is shown only when its string is
				// non-empty; for example, an empty trackInfoArtist sets all three artist views to
				// GONE.
				if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if ( titleTextView != null ) {
                        // An empty title shows a "no title" placeholder instead of a blank line.
                        titleTextView.setText( ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title) );
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if ( artistHeading != null ) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if ( artistLine != null ) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if ( artistTextView != null ) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( artistHeading != null ) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if ( artistLine != null ) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if ( artistTextView != null ) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if ( albumHeading != null ) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if ( albumLine != null ) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if ( albumTextView != null ) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( albumHeading != null ) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if ( albumLine != null ) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if ( albumTextView != null ) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if ( yearHeading != null ) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if ( yearLine != null ) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if ( yearTextView != null ) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( yearHeading != null ) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if ( yearLine != null ) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if ( yearTextView != null ) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                        if ( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if ( shoutcastLine != null ) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if ( shoutcastTextView != null ) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if ( shoutcastLine != null ) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if ( shoutcastTextView != null ) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                        if ( descriptionHeading != null ) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if ( descriptionLine != null ) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if ( descriptionTextView != null ) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out; the
                            // saved offset is applied only when a description exists.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if ( scrollView != null ) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if ( descriptionHeading != null ) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if ( descriptionLine != null ) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if ( descriptionTextView != null ) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Preparing the progress dialog starts the lookup for pendingItem. A live stream with
            // a new URI uses LiveStreamInfoTask, a live stream whose URI equals lastBadHtml is
            // shown at once with empty metadata, an asset uses AssetInfoTask on a file descriptor,
            // and any other track uses AudioTask.
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                final AudioItem infoItem = pendingItem;
                if ( infoItem != null ) {
                    if ( infoItem.type.isLiveStream() ) {
                        // isNewHtml is false for the URI that last failed as not a status page or
                        // unparseable, so that stream skips the network.
                        if (isNewHtml(infoItem.uri)) {

                            pendingItem = infoItem;

                            // Start the live stream info task
                            ResultListenerHolder.ResultListener listener =
                                    new ResultListenerHolder.ResultListener() {
                                        @Override
                                        public void onResult(TrackMetadata metadata) {
                                            showTrackInfo(infoItem, metadata);
                                        }

                                        @Override
                                        public void onError(String uri, int code) {
                                            // A page that is no stream status is not asked for again.
                                            if (code == LiveStreamInfoTask.NOT_A_STATUS_PAGE || code == LiveStreamInfoTask.UNPARSEABLE) {
                                                lastBadHtml = uri;
                                            }
                                            infoTask = null;
                                            pendingItem = null;
                                            new Audio607465ToastRunnable(Audio607465.this).run();
                                        }
                                    };

                            LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
                            infoTask = task;
                            task.execute(infoItem.uri);

                            return;
                        }

                        showTrackInfo(infoItem, TrackMetadata.empty());
                        return;
                    }

                    // Start the track info task
                    pendingItem = infoItem;

                    ResultListenerHolder.ResultListener listener =
                            new ResultListenerHolder.ResultListener() {

                                @Override
                                public void onResult(TrackMetadata metadata) {
                                    showTrackInfo(infoItem, metadata);
                                }
                            };

                    // Assets are opened as descriptors from the app's asset store.
                    if (infoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try {
                            String assetPath = infoItem.uri;
                            // The playlist folder prefixes the asset path: folder "audio" and uri
                            // "a.mp3" open "audio/a.mp3"; a null or empty folder opens the uri as
                            // is.
                            String audioFolder = playlist != null ? playlist.folder : null;
                            String assetFilename;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetFilename = audioFolder + "/" + assetPath;
                            } else {
                                assetFilename = assetPath;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(assetFilename);

                            task.execute(assetFd);
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                    }
                                });
                            }

                            return;
                        }
                    }

                    AudioTask task = new AudioTask(listener);
                    infoTask = task;

                    task.execute(infoItem.uri);
                    return;
                }

                // With no pending item there is nothing to fetch; the removal is posted so it runs
                // after the dialog being prepared has been shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    });
                }
                break;
            }
		}
	}

	// Perform cleanup when this activity is finished
	@Override
	protected void onDestroy() {
		// Cancel any active info task
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		
		// Disconnect from the audio service
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * persisted across recreation.
     */
    private boolean needRefreshAction;
	
	// Prepare options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// If the share action is enabled, show it as an action icon
		if( shareActionEnabled ) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if ( shareItem != null ) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			// Otherwise, remove the share menu item
			menu.removeItem(R.id.share);
		}

		// The refresh item is captured so the indicator can be expanded on it; if
		// startRefreshIndicator ran before the menu existed, the flag it left is honoured here.
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// If the refresh indicator was waiting for the menu item, start it now
			if ( startProgressWhenReady ) {
				startRefreshIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Check the current shuffle and repeat modes in the submenus
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle submenu entry from the saved mode: SEQUENTIAL checks "off", any other
		// mode checks "on".
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if ( shuffleItem != null ) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if ( subMenu != null ) {
				MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if ( checkedItem != null ) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if ( repeatItem != null ) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if ( subMenu != null ) {
				// ONE_TRACK checks single, ALL_TRACKS checks all, and any other mode leaves "off"
				// checked.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch ( repeatMode ) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if ( checkedItem != null ) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Handle menu selections
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int itemId = item.getItemId();
		// The list position is saved before expanding so the refreshed list returns to the same
		// row.
		if ( itemId == R.id.refresh ) {
			handled = true;

			// Store our current list position
			saveListPosition();

			// Expand the playlist, and update the display
			expandPlaylist();

            getEventName();
			String pageTitle = getActivityTitleForAnalytics();
		} else if ( itemId == R.id.share ) {
			handled = true;

			// Share with other apps
			String streamText = "";

			// Share text comes from the service when it is active: "listening to" its now-playing
			// text unless that is the no_track text, plus the URI of a remote current item.
			// Otherwise it comes from the playlist's current track via describeTrack.
			if ( audioService != null && audioService.isActive() ) {
				String nowPlayingText = audioService.getNowPlayingText();
				if ( nowPlayingText != null && nowPlayingText.length() > 0 ) {
					if ( !nowPlayingText.equals(getString(R.string.no_track)) ) {
						streamText = getString(R.string.listening_to, nowPlayingText);
					}
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if ( currentItem != null && currentItem.isRemote() ) {
					if ( streamText.length() > 0 ) {
						streamText += " ";
					}
					streamText += currentItem.uri;
				}
			} else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
				AudioItem currentItem = playlist.getCurrentItem();
				streamText = describeTrack(currentItem);
			}

			// If no status yet, use station name
			if ( streamText.length() == 0 ) {
				streamText = getString(
						R.string.listening_to,
						StationNames.getName(this, stationIndex));
			}

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, streamText);
			startActivity(sendIntent);
				
		} else if ( itemId == R.id.stop ) {
			handled = true;
			
			// Stop is sent through the service's own stop action string and class.
			if ( audioService != null ) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if ( itemId == R.id.shuffle_mode_off ) {
			setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
		} else if ( itemId == R.id.shuffle_mode_on ) {
			setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
		} else if ( itemId == R.id.repeat_mode_off ) {
			// The repeat items count as handled only when a playlist exists; otherwise they fall
			// through to the superclass.
			if ( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.OFF, null );
				handled = true;
			}
		} else if ( itemId == R.id.repeat_mode_all ) {
			if ( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				handled = true;
			}
		} else if ( itemId == R.id.repeat_mode_single ) {
			if ( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				handled = true;
			}
		} else if ( itemId == R.id.goto_current_track ) {
			// This item only shows the "no current track" toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		
		// Unhandled items return whatever the superclass returns.
		if ( !handled ) {
		    if ( super.onOptionsItemSelected(item) ) {
			    return true;
		    }else {
			    return false;
		    }
        }

		return true;
	}

	/*** playlist and display management ***/

	/**
	 * Refresh song list
	 */
	private void refreshList() {
		// Update the list adapter
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once with this activity as both listeners; later calls only swap
		// in the new playlist.
		if ( recyclerView.getAdapter() == null ) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio607465);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the row saved under listIndex by saveListPosition; the default 0 starts at the
		// top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}

		// Start a pending auto-play track, if the service is stopped, or
		//  paused on a different playlist
		if ( playlist != null && audioService != null ) {
			if ( autoPlayTrack >= 0 ) {
				boolean isServicePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() ||
						( audioService.isPaused() && ! isServicePlaylist ) ) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no auto-play requested there is nothing more to do.
				if ( ! pendingAutoPlay ) {
					return;
				}
				boolean isServicePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() ||
						( audioService.isPaused() && ! isServicePlaylist ) ) {
					playTrackAt(0);
				}
			}

			pendingAutoPlay = false;
		}
	}

    // Style the toolbar buttons to match the theme
    private void applyToolbarTheme(int colorThemeTextColor) {
	    // Set text color to theme's toolbar text color
	    if ( colorThemeTextColor != -1 ) {
		    activeIconColor = colorThemeTextColor;
	    } else {
		    int colorTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		    if ( colorTheme != 0 ) {
			    activeIconColor = ThemeUtils.getActiveColor( ThemeUtils.getThemeColors(this, colorTheme) );
		    }
	    }

	    // Derive the inactive icon color from the theme
	    inactiveIconColor = activeIconColor;
	    int colorTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
	    if ( colorTheme != 0 ) {
		    inactiveIconColor = ThemeUtils.getInactiveColor(
				    ThemeUtils.getThemeColors(this, colorTheme),
				    activeIconColor);
	    }

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if ( playButton != null ) {
			playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if ( pauseButton != null ) {
			pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

	    TextView titleView = (TextView) findViewById(R.id.track_title);
	    if ( titleView != null ) {
		    titleView.setTextColor(activeIconColor);
	    }

	    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
	    if ( currentTimeView != null ) {
		    currentTimeView.setTextColor(activeIconColor);
	    }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if ( prevButton != null ) {
            prevButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if ( nextButton != null ) {
            nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

	    // Shuffle and repeat start with the inactive tint; their update methods switch to the
	    // active tint for enabled modes.
	    ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
	    if ( shuffleButton != null ) {
		    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
	    }

	    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
	    if ( repeatButton != null ) {
		    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
	    }

	    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
	    if ( totalTimeView != null ) {
		    totalTimeView.setTextColor(activeIconColor);
	    }
    }

	/**
	 * Background color from the toolbar swatch. The two icon colors keep their initial values
	 * until applyToolbarTheme resolves them.
	 */
	private int toolbarColor;
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;

    // Save the playlist through the playlist manager
    private void savePlaylist() {
	    // Nothing to save without a playlist.
	    if ( playlist == null ) {
		    return;
	    }
	    Intent saveIntent = new Intent(
            "com.fendanor.ghostsoundsoffline.Audio607465.PlaylistManager.action.SAVE",
            null,
            this,
            Audio607465_PlaylistManager.class);
		saveIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", "Audio607465_playlist.json");

		// Store the current playlist in the playlist manager static variable
	    Audio607465_PlaylistManager.setLoadedPlaylist(playlist);

		startService(saveIntent);
	}

	// Hand a newly loaded playlist to the audio service, keeping the current track
	private void mergeServicePlaylist(Playlist newPlaylist) {
		if ( audioService != null && newPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.prepare();
				// When the service's list does not match ours but is the same playlist, the
				// current index is kept if it still points at the service's current item.
				// Otherwise the current item is found in the new list by identity, then by URI;
				// for example, uri U at old index 3 and new index 5 gives 5.
				if ( !servicePlaylist.matches(playlist) ) {
					if ( !servicePlaylist.isSamePlaylist(newPlaylist) ) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if ( currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()) ) {
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if ( currentIndex == -1 ) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index not found (-1) or out of range leaves the new list's current index
					// as it was.
					if ( newPlaylist.isValidIndex(currentIndex) ) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state before it replaces the service's
				// list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	// Show confirmation dialog
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and must tell them apart by its which argument; the
		// cancel listener covers back-press and outside taps.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// Construct a description of the audio track
	private String describeTrack(AudioItem itemToDescribe) {
		String streamText = "";
        if ( itemToDescribe != null ) {
            String itemToDescribeName = itemToDescribe.title;
            if ( itemToDescribeName != null && itemToDescribeName.length() > 0 ) {
                String itemToDescribeAlbum = itemToDescribe.album;
                String itemToDescribeArtist = itemToDescribe.artist;
                String itemToDescribeGenre = itemToDescribe.genre;

                boolean hasAlbum = itemToDescribeAlbum != null && itemToDescribeAlbum.length() > 0;
                boolean hasArtist = itemToDescribeArtist != null && itemToDescribeArtist.length() > 0;
                boolean hasGenre = itemToDescribeGenre != null && itemToDescribeGenre.length() > 0;

                if (!hasAlbum && !hasArtist && !hasGenre) {
                    streamText = itemToDescribeName;
                } else {
                    streamText = itemToDescribeName + " (";
                    if (hasAlbum) {
                        streamText += itemToDescribeAlbum;
                        if (hasArtist) {
                            streamText += ", " + itemToDescribeArtist;
                        }
                        if (hasGenre) {
                            streamText += ", " + itemToDescribeGenre;
                        }
                    } else {
                        if (hasArtist) {
                            streamText += itemToDescribeArtist;

                            if (hasGenre) {
                                streamText += ", " + itemToDescribeGenre;
                            }
                        } else {
                            if (hasGenre) {
                                streamText += itemToDescribeGenre;
                            }
                        }
                    }
                    streamText += ")";
                }

                if ( itemToDescribe.isRemote() ) {
                    if (streamText.length() > 0) {
                        streamText += " ";
                    }
                    streamText += itemToDescribe.uri;
                }
            } else {
                if ( itemToDescribe.uri != null && itemToDescribe.uri.length() > 0 ) {
                    streamText = itemToDescribe.uri;
                }
            }
        }

		streamText = getString(R.string.listening_to, streamText);

		return streamText;
	}

	// Expand the playlist through the playlist manager service
	private void expandPlaylist() {
		// Built with the application context, so the intent does not hold on to the activity.
		Intent expandIntent = new Intent(
				"com.fendanor.ghostsoundsoffline.Audio607465.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio607465_PlaylistManager.class);
		// An empty shell playlist with name, type, modes and owner is put in the manager's static
		// slot before the expand request.
		Playlist.PlaylistBuilder builder =
			new Playlist.PlaylistBuilder(this);
		builder.name = "Audio607465/playlist_973757_856181_607465";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();

		// Set the playlist manager static variable
		Audio607465_PlaylistManager.setLoadedPlaylist(builder.build());

		expandIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio607465_track_files);
		expandIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio607465_track_titles);
		expandIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio607465_track_descriptions);
		expandIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio607465_track_types);
		expandIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", "Audio607465_playlist.json");
		// The manager is asked to save after expanding, so PLAYLIST_EXPANDED needs no save of its
		// own.
		expandIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// The indicator is stopped on PLAYLIST_EXPANDED or ERROR_EXPANDING.
		startRefreshIndicator();
	}

	// Load the saved playlist, if it isn't older than the given age
	private void loadPlaylist(long maxAge) {
		// The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an
		// expansion.
		Intent loadIntent = new Intent(
				"com.fendanor.ghostsoundsoffline.Audio607465.PlaylistManager.action.LOAD",
				null,
				this,
				Audio607465_PlaylistManager.class);
		loadIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", "Audio607465_playlist.json");
		loadIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(loadIntent);
	}

    // Broadcast receiver for audio playback service
	public class AudioServiceReceiver extends BroadcastReceiver {
		/*
		 * Receive playback state, position, now playing text and error broadcasts
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so its progress does not move these
			// controls.
			if ( !isPlayingThisPlaylist() ) {
				return;
			}

			if ( "com.fendanor.ghostsoundsoffline.broadcast.STATE_CHANGED".equals(action) ) {
				String playbackStateStr = intent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.STATE");
				int playerType = intent.getIntExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state string. Preparing shows the pause
				// button and resets the time to 0:00, Playing refreshes everything, Stopped resets
				// the position and title, and Paused shows play and starts blinking.
				switch( AudioService.PlaybackState.valueOf(playbackStateStr) ) {
					case Preparing:
						if ( audioService != null ) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						stopBlinking();

						// Show the progress at the very beginning
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					case Playing:
						updateControls();

						updatePlayPauseButtons(true);

						stopBlinking();

						break;
					case Stopped:
					case Paused:

						switch( AudioService.PlaybackState.valueOf(playbackStateStr) ) {
							case Stopped:
								if ( seekBar == null ) {
									seekBar = (SeekBar) findViewById(R.id.seekbar);
								}
								if ( seekBar != null ) {
									seekBar.setProgress(0);
								}
								setCurrentTimeText("0:00");
								updatePlayPauseButtons(false);

								stopBlinking();

								// The title is blanked on stop unless it already shows the
								// no_track text.
								if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
									setTitleText("");
								}
								break;
							case Paused:
								updatePlayPauseButtons(false);
								if (blinker != null) {
									blinker.start();
								}
								break;
						}

						break;

				}

				// After any state change the rows are redrawn so the playing indicator follows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "com.fendanor.ghostsoundsoffline.broadcast.POSITION_CHANGED".equals(action) ) {
				// Position updates only touch a seek bar that updateControls has already found.
				if ( seekBar != null ) {
					int currentSeekPosition = intent.getIntExtra("com.fendanor.ghostsoundsoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentSeekPosition );
					setCurrentTimeText( TimeFormat.format(currentSeekPosition) );
				}
			} else if ( "com.fendanor.ghostsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String songTitle = intent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.NOW_PLAYING_TEXT");
				String songText;
				// Empty text shows no_track. While the service is stopped and the title shows
				// something other than no_track, the new text is replaced by a blank.
				if ( songTitle != null && songTitle.length() != 0 ) {
					songText = songTitle;
					if ( audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ) {
						if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
							// Ignore the now playing text while stopped
							songText = "";
						}
					}
				} else {
					songText = getString(R.string.no_track);
				}
				setTitleText(songText);
			} else if ( "com.fendanor.ghostsoundsoffline.broadcast.TRACK_CHANGED".equals(action) ) {
			} else if ( "com.fendanor.ghostsoundsoffline.broadcast.ERROR".equals(action) ) {
				final String errorMessage = intent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.ERROR_MESSAGE");

				// Show the message in the status box
				if ( errorMessage != null ) {
					// Errors reuse the title line as a status line.
					setTitleText(errorMessage);
				}
			}
		}
	}

    // Broadcast receiver for ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /*
         * Receive broadcasts about set ringtone success or failure
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( "com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            } else if ( "com.fendanor.ghostsoundsoffline.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

	// Broadcast receiver for audio playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/*
		 * Receive broadcasts about the playlist being loaded, expanded, saved
		 *  or failing
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( "com.fendanor.ghostsoundsoffline.Audio607465.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Computed before the playlist is replaced: the service is ready when it exists
				// and has either no playlist or the same playlist as ours.
				boolean isServicePlaylistReady = true;
				if ( audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist) ) {
					isServicePlaylistReady = false;
				}
				// The saved modes override whatever modes the loaded list carried.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio607465_PlaylistManager.getLoadedPlaylist();
				if ( loadedPlaylist != null ) {
					// Replace our playlist
					playlist = loadedPlaylist;

					// Set the repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);

					// Refresh list
					refreshList();

					// Update shuffle and repeat mode indicators
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// Save the playlist through the playlist manager
					savePlaylist();

					if ( isServicePlaylistReady ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					
					updateControls();

					// Blink the current time while this playlist is paused
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ( "com.fendanor.ghostsoundsoffline.Audio607465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// No usable saved list exists, so the list is rebuilt from resources.
				expandPlaylist();
			} else if ( "com.fendanor.ghostsoundsoffline.Audio607465.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				boolean isServicePlaylistReady = true;
				if ( audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist) ) {
					isServicePlaylistReady = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist expandedPlaylist = Audio607465_PlaylistManager.getLoadedPlaylist();
				if ( expandedPlaylist != null ) {
					// Replace our playlist
					playlist = expandedPlaylist;

					// Set the repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);

					// Refresh list
					refreshList();

					// Update shuffle and repeat mode indicators
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// Unlike the load path there is no save here, because the expand request
					// already asked the manager to save.
					if ( isServicePlaylistReady ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				stopRefreshIndicator();
			} else if ( "com.fendanor.ghostsoundsoffline.Audio607465.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
			} else if ( "com.fendanor.ghostsoundsoffline.Audio607465.PlaylistManager.broadcast.ERROR".equals(action) ) {
				// The status extra is parsed with valueOf, which throws on an unknown name; only
				// ERROR_EXPANDING has an effect, stopping the refresh progress.
				String playlistStatusStr = intent.getStringExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.STATUS");

				if ( playlistStatusStr != null ) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshIndicator();

							break;
						case ERROR_SAVING:

							break;
						case ERROR_LOADING:

							break;
						default:
							break;
					}
				}

			}
		}
	}

    // Broadcast receiver for audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Add track-specific menu options

		if ( playlist == null || !playlist.isValidIndex(index) ) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if ( item != null ) {
			menu.setHeaderTitle(item.title);
			menu.add(TRACK_INFO_TAG, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if ( ringtoneMenuEnabled && hasPhoneService() ) {
			menu.add(RINGER_ID, index, 0, R.string.audio_context_menu_ringtone);
		}
		if ( notificationMenuEnabled ) {
			menu.add(NOTIFICATION_ID, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if ( alarmMenuEnabled ) {
			menu.add(ALARM_ID, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if ( shareMenuEnabled ) {
			menu.add(SHARE_ID, index, 0, R.string.audio_context_menu_share);
		}
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle selected audio track menu items
		Intent intent;

		AudioItem contextItem = null;

		final int itemId = item.getItemId();
		if ( itemId == -1 ) {
			return super.onContextItemSelected(item);
		}

		switch ( item.getGroupId() ) {
			case TRACK_INFO_TAG:
				if ( playlist != null ) {
					contextItem = playlist.getItem( itemId );
					if ( contextItem != null ) {
						contextItem.type.isLiveStream();
						// Setting pendingItem before showDialog is what makes onPrepareDialog
						// start the lookup for this track.
						pendingItem = contextItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					}
				}

				break;
			case RINGER_ID:
				if ( ringtoneMenuEnabled ) {
					// With settings permission the sound is set now; otherwise the user is first
					// sent to the system settings screen, and onActivityResult resumes the
					// request.
					if ( canWriteSettings() ) {
						setTrackAsSound(RINGER_ID, itemId);
					} else {
						requestSettingsPermission(RINGER_ID, itemId);
					}
				}

				break;
			case NOTIFICATION_ID:
				if ( notificationMenuEnabled ) {
					if ( canWriteSettings() ) {
						setTrackAsSound(NOTIFICATION_ID, itemId);
					} else {
						requestSettingsPermission(NOTIFICATION_ID, itemId);
					}
				}

				break;
			case ALARM_ID:
				if ( alarmMenuEnabled ) {
					if ( canWriteSettings() ) {
						setTrackAsSound(ALARM_ID, itemId);
					} else {
						requestSettingsPermission(ALARM_ID, itemId);
					}
				}

				break;
			case SHARE_ID:
				if( shareMenuEnabled ) {
					if ( playlist != null ) {
				        contextItem = playlist.getItem( itemId );
				        if ( contextItem != null ) {
					        // Get track status
					        String streamText = describeTrack(contextItem);
							
							// If no status yet, use station name
							if ( streamText.length() == 0 ) {
								streamText = getString(
										R.string.listening_to,
										StationNames.getName(this, stationIndex));
							}
							
							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, streamText);
							
							startActivity(sendIntent);
					    } else {
						    Toast.makeText(this,
								    R.string.error_could_not_get_selected_item,
								    Toast.LENGTH_LONG).show();
					    }
				    } else {
					    Toast.makeText(this,
							    R.string.error_no_playlist,
							    Toast.LENGTH_LONG).show();
				    }
				}

				break;
            case AUDIO_PLAY_FROM_FILE_ID: {
                if (playlist != null) {
                    contextItem = playlist.getItem(itemId);
                    if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
                        // Separate ids from IdGenerator give the two PendingIntents different
                        // request codes, so the system does not merge them with each other or with
                        // earlier ones.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = contextItem.title;

                        // Create the play intent to run once the file is downloaded
                        Intent loadPlayFileIntent = new Intent(
                                "com.fendanor.ghostsoundsoffline.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        loadPlayFileIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", itemId);
                        loadPlayFileIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 0);
                        if ( currentPlaylist != null ) {
                            loadPlayFileIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        loadPlayFileIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio607465_PlaylistManager.getPrefix());
                        if ( title != null && !title.isEmpty() ) {
                            loadPlayFileIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TITLE", title);
                        }

                        // Set the pending load intent
                        Intent loadExpandIntent = Audio607465_PlaylistManager.createLoadIntent(this, "Audio607465_playlist.json");
                        loadPlayFileIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadExpandIntent, 0));

                        PendingIntent pendingLoadPlayFileIntent = PendingIntent.getService(this, requestId, loadPlayFileIntent, 0);
                        if (pendingLoadPlayFileIntent != null) {
                            // A bound cache service gets the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the play intent starts it.
                            if ( cacheService != null ) {
                                cacheService.startDownload(contextItem.uri,
                                        false,
                                        true,
                                        pendingLoadPlayFileIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.fendanor.ghostsoundsoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", contextItem.uri);
                                downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY_INTENT", pendingLoadPlayFileIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // Reached only when no PendingIntent was created.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }

                break;
            }
            case AUDIO_QUEUE_FILE_ID: {
                if (playlist != null) {
                    contextItem = playlist.getItem( itemId );
                    if ( contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream() ) {
                        // Queue the download
                        if (cacheService != null) {
                            cacheService.queueDownload(contextItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent(
                                "com.fendanor.ghostsoundsoffline.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", contextItem.uri);
                        downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY", false);

                        startService(downloadIntent);
                        return true;
                    }
                }

                break;
            }
            case AUDIO_CACHE_CANCEL_ID:
                // Cancel cache request if there is one
                if ( playlist != null && cacheService != null ) {
                    AudioItem cancelItem = playlist.getItem(itemId);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }

                break;
			// Play and resume both restart the track through playTrackAt.
			case AUDIO_PLAY_ID:
			case AUDIO_RESUME_FILE_ID:
                playTrackAt( itemId );

				getEventName();
				getActivityTitleForAnalytics();

				return true;
			case AUDIO_PAUSE_ID:
				// Pause and stop act only when the service is on this playlist and the chosen
				// track is its current one.
				if ( audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
					// Pause this track
					audioService.playerType = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}

				break;
            case AUDIO_STOP_ID:
				if ( audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
					// Stop this track
					audioService.playerType = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}

				break;
			// For the current track the service seeks to 0 and the cached progress is zeroed; for
			// any other track only the cached progress is zeroed, and that needs a bound cache
			// service.
			case AUDIO_RESET_POSITION_ID:
				// Reset the saved playback position of the track
				if ( audioService != null && playlist != null ) {
					boolean changed = false;
					if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
						audioService.playerType = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if ( cacheService != null ) {
							cacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if ( cacheService != null ) {
						cacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					}

					if ( changed ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}

				break;
			case AUDIO_CACHE_UNCACHE_ID:
                // Delete the cached file
                if ( playlist != null ) {
                    AudioItem uncacheItem = playlist.getItem(itemId);
                    if ( uncacheItem != null ) {
                        if ( cacheService != null ) {
                            cacheService.deleteCached(uncacheItem.uri);
                            return true;
                        }

                        intent = new Intent(
                                "com.fendanor.ghostsoundsoffline.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", uncacheItem.uri);

                        startService(intent);
                        return true;
                    }
                }

				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Cases that break out of the switch still report the item as consumed.
		return true;
	}

	// Handle user's selection of an item on the list
	@Override
	public void onItemClick(final int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

		getEventName();
		String pageTitle = getActivityTitleForAnalytics();
	}

	// PRIVATE METHODS

	private boolean startProgressWhenReady;


	private void startRefreshIndicator() {
		// Start the refresh progress indicator
		boolean startWhenMenuReady;

		// Example: called from onCreate before the menu is built, refreshMenuItem is null, so only
		// the flag is set and onCreateOptionsMenu starts the indicator later.
		if ( refreshMenuItem != null ) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenMenuReady = false;
		} else {
			startWhenMenuReady = true;
		}

		// Start it once the menu item exists
		startProgressWhenReady = startWhenMenuReady;
	}

	private void stopRefreshIndicator() {
		if (refreshMenuItem != null) {
			// Collapses the refresh item's action view and clears any deferred start.
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephony =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only a phone type of NONE
		// returns false.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;

		// Before API 23 the permission to write settings needs no runtime check, so this stays
		// true; from API 23 the system decides.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	private void requestSettingsPermission(int ringtoneType, int index) {
		// Ask the user to allow this app to modify system settings
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = index;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(
				message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system page for this package; the result returns under
								// REQUEST_WRITE_SETTINGS.
								Intent launchPermissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								launchPermissionsIntent.setData(Uri.parse("package:com.fendanor.ghostsoundsoffline"));
								startActivityForResult(launchPermissionsIntent, REQUEST_WRITE_SETTINGS);

								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or dismissing drops the pending request.
								pendingPermissionType = Audio607465.PERMISSIONS_NONE;
								pendingTrackIndex = -1;

								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = Audio607465.PERMISSIONS_NONE;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	private void setTrackAsSound(int ringtoneType, int index) {
		// Stored before the permission check because the storage permission flow finishes
		// asynchronously in onRequestPermissionsResult.
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = index;

		// Without the storage permission, ask for it and finish in the
		//  permission result callback.
		if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
				!= PackageManager.PERMISSION_GRANTED ){

			// When the system advises a rationale, the user confirms before the request; either
			// way the group id is the request code, so the result maps back to the right sound
			// type.
			if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ){
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio607465.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionType);

										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = Audio607465.PERMISSIONS_NONE;
										pendingTrackIndex = -1;

										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = Audio607465.PERMISSIONS_NONE;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
			}

			return;
		}

		// We have the right permission, so do the work
		switch ( ringtoneType ) {
			case RINGER_ID:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);

				break;
			case NOTIFICATION_ID:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);

				break;
			case ALARM_ID:
				setRingtone(index, RingtoneManager.TYPE_ALARM);

				break;
		}

		// The request is finished, so pending state is cleared.
		pendingPermissionType = Audio607465.PERMISSIONS_NONE;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * phone service for ringtones; any failure shows a toast and stops. ringtoneType must be one
	 * of the three RingtoneManager types, or getRingtoneTypeName throws on the error paths.
	 */
	private void setRingtone(int index, int ringtoneType) {
		// External storage is needed to set the sound
		String extStorageState = Environment.getExternalStorageState();
		if ( !Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if ( playlist == null ) {
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem trackItem = null;
		if ( playlist.isValidIndex(index) ) {
			trackItem = playlist.getItem(index);
		}

		if ( trackItem != null ) {
			// A live stream can't be used as a sound
			if ( trackItem.type.isLiveStream() ) {
				Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
				return;
			}

			// A ringtone needs phone service
			boolean hasPhoneService = hasPhoneService();
			if ( !hasPhoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
				Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}

			// Let the ringtone service set the sound
			Intent setRingtoneIntent = new Intent(
					this,
					SetRingtoneService.class);
			setRingtoneIntent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.AUDIO_ITEM", trackItem);
			setRingtoneIntent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			setRingtoneIntent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

			startService(setRingtoneIntent);
		} else {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
		}
	}
	
	// Set title text to passed or default text
	private void setTitleText(String titleText) {
		// The text is stored even if no title view exists, so it is still persisted and compared
		// later.
		statusText = titleText;

		if ( titleView == null ) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if ( titleView != null ) {
			titleView.setText(titleText);
		}
	}

	// Set the total time to the passed time string
	private void setTotalTimeText(String totalTime) {
		// The view is looked up lazily and cached; onStop does not clear this one.
		if ( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText(totalTime);
		}
	}

	// Set the current time to the passed time string
	private void setCurrentTimeText(String currentTime) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText(currentTime);
		}
	}

	// Set up the display
	private void updateControls() {
		// Find the seeker bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if ( seekBar != null ) {
			// If we're playing a track...
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				// Get the service's current time and total time and set their text
				if (audioService.isActive()) {
					seekBar.setMax(audioService.getDuration());

					// The service's now-playing text replaces the title only when no view is
					// cached or the title is missing or shows no_track, so an error message
					// already shown is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}

					int time = audioService.getCurrentPosition();
					String time2;
					// A position or duration of -1 shows 0:00.
					if (time != -1) {
						seekBar.setProgress(time);
						time2 = TimeFormat.format(time);
					} else {
						seekBar.setProgress(0);
						time2 = "0:00";
					}
					setCurrentTimeText(time2);

					time = audioService.getDuration();
					time2 = time != -1 ? TimeFormat.format(time) : "0:00";
					setTotalTimeText(time2);

					if (audioService.isPlaying()) {
						// Removing first keeps at most one pending updater chain per seek bar.
						seekBar.removeCallbacks(progressUpdater);
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A user drag seeks the service only while it still plays this playlist, but the
				// time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							String time2 = TimeFormat.format(progress);
							setCurrentTimeText(time2);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Set the play/pause button states
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Clear the display
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Stop blinking the current time and leave it visible
	private void stopBlinking() {
		// Does nothing if the time view has not been cached yet; otherwise it stops the timer and
		// leaves the time visible.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Update seek bar and time while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						String time = TimeFormat.format(pos);
						setCurrentTimeText(time);
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Save the list position and playback state
	private void saveListPosition() {
		if ( layoutManager != null ) {
			// Get the topmost item in the list
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( index == RecyclerView.NO_POSITION ) {
				index = 0;
			}

			// Save the list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if ( playlist != null ) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// Return whether the service is playing the selected playlist
	private boolean isPlayingThisPlaylist() {
		// True only when a service is known, a playlist exists and the service holds the same
		// playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
	}

	// Return whether the cached file exists
	private boolean cacheFileExists(String filename) {
		// Empty or null file names and an unbound cache service count as not existing.
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getCachedPath(filename)).exists();
	}

	/*
	 * Handle shuffle and repeat mode selections
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode ) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
	    if ( shuffleIndicator != null ) {
			Playlist.ShuffleMode mode = shuffleMode;
			switch ( mode ) {
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

					break;
				case SEQUENTIAL:
				default:
					shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

					shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

					break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon, ALL_TRACKS and OFF show the repeat icon; only OFF uses
	 * the inactive tint.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode ) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if ( repeatIndicator != null ) {
			Playlist.RepeatMode mode = repeatMode;
			switch ( mode ) {
				case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

					repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

					break;
				case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The next setColorFilter call replaces this filter, so the active color is
					// what shows.
					repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));

					repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

					break;
				case OFF:
				default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

					break;
			}
		}
	}

	@Override
	public void onClick(View clickedView) {
		if ( clickedView == null ) {
			return;
		}

		// Get the ID of the view that was clicked
		int clickedId = clickedView.getId();

		// Handle it if user pressed play button
		if ( clickedId == R.id.play ) {
			// Start the service to play it
			if ( audioService != null ) {
                // Play hands the service this playlist and the current index; a playlist with no
                // selection passes its index through unchanged.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

				Intent loadPlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                loadPlayIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", ( playlist != null ? playlist.getCurrentIndex() : 0 ) );
				loadPlayIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 0);

				// Start the audio service
				startService(loadPlayIntent);

				getEventName();
				String pageTitle = getActivityTitleForAnalytics();
			}
		} else if ( clickedId == R.id.pause ) {
			// Handle it if user pressed pause button
			if ( audioService != null ) {
				Intent loadIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(loadIntent);
			}
		} else if ( clickedId == R.id.stop ) {
			// Handle it if user pressed stop button
			if ( audioService != null ) {
				Intent loadIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(loadIntent);
			}
		} else if ( clickedId == R.id.prev ) {
            // If this playlist is playing, previous and next go to the service; otherwise they
            // only move the playlist's current index and redraw the rows, so the next play starts
            // there.
            if ( isPlayingThisPlaylist() ) {
                Intent loadIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(loadIntent);
            } else {
	            if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
		            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
            }
        } else if ( clickedId == R.id.next ) {
            if ( isPlayingThisPlaylist() ) {
                Intent loadIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(loadIntent);
            } else {
	            if ( playlist != null ) {
                    playlist.next( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
		            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
            }
		} else if ( clickedId == R.id.indicator_shuffle ) {
			// Tapping toggles SEQUENTIAL and SHUFFLE and toasts the new state.
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
            	// Use shuffle
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on) );
			} else {
            	// Use sequential
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off) );
			}
		} else if ( clickedId == R.id.indicator_repeat ) {
			// Tapping cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			switch ( repeatMode ) {
				case OFF:
					// Repeat current track
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song) );

					break;
				case ONE_TRACK:
					// Repeat all tracks
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs) );

					break;
				case ALL_TRACKS:
					// Reset Repeat to Off
					setRepeatMode( Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off) );

					break;
			}
		}
	}

	/**
	 * A fixed-name preferences file holding the shuffle and repeat modes, separate from
	 * getPreferences, which holds the list position.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs =
				getSharedPreferences(
						"com.fendanor.ghostsoundsoffline.AudioActivity",
						Context.MODE_PRIVATE);

		return prefs;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			// A missing key yields OFF; valueOf throws on an unknown stored name. The fallbacks
			// below apply only when no preferences object is returned.
			repeatMode = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
		}

		// Default to current repeat mode of playlist, or service, or OFF
		if ( repeatMode == null ) {
			if ( playlist != null ) {
				repeatMode = playlist.repeatMode;
			} else if ( audioService != null ) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			// A missing key yields SEQUENTIAL, with the same valueOf and fallback behaviour as
			// loadRepeatMode.
			shuffleMode = Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		}

		// Default to current shuffle mode of playlist, or service, or SEQUENTIAL
		if ( shuffleMode == null ) {
			if ( playlist != null ) {
				shuffleMode = playlist.shuffleMode;
			} else if ( audioService != null ) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message ) {
		// Set the playlist's shuffle mode
		if ( playlist != null ) {
			// Our playlist takes the mode and is reshuffled when SHUFFLE is chosen.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if ( audioService != null ) {
			servicePlaylist = audioService.getPlaylist();
		}
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				// The service's list is shuffled only when hasSameOrder reports it differs from
				// ours, or when we have no playlist.
				if ( playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true ) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update control to show the current status
		updateShuffleIndicator(shuffleMode);

		// Save the modes as preferences
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				// Persisted with commit, so loadShuffleMode reads the new value at once.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Toast any passed informative message
		if ( message != null && message.length() > 0 ) {
			showToast( message );
		}
	}

	private void setRepeatMode( Playlist.RepeatMode repeatMode, String message ) {
		// Set the audio service's repeat mode
		if ( audioService != null ) {
			// The service gets the mode through its setter, while our playlist's field is set
			// directly.
			audioService.setRepeatMode(repeatMode);
		}

		// Set the playlist's repeat mode
		if ( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}

		// Update control to show the current mode
		updateRepeatIndicator(repeatMode);

		// Save the modes as preferences
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				// Persisted under REPEAT_MODE for loadRepeatMode and onPrepareOptionsMenu.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Toast any passed informative message
		if ( message != null && message.length() > 0 ) {
			showToast( message );
		}
	}

	private void showToast( String message ) {
		if ( message != null && message.length() > 0 ) {
			// One Toast is reused, so rapid taps replace its text instead of queuing several
			// toasts.
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null ) {
				toast.setText( message );
				toast.show();
			}
		}
	}
		
	private String getRingtoneTypeName( int ringtoneType ) {
		String typeName = null;
		switch ( ringtoneType ) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);

				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);

				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);

				break;
			default:
				// Only the three RingtoneManager types have names; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return typeName;
	}
	
	/**
	 * Clears the lookup state at once, then posts the UI work to the main thread, since it may be
	 * called from a task callback. Non-empty metadata gives a title of the item title, two line
	 * separators and the song title, plus a multi-line online, listener and bitrate summary.
	 * Artist, album and year are blanked so those sections stay hidden.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Clear the pending item and task before displaying
		//  so we don't try to display these again if the activity is restarted.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

					String description;
					// Metadata is compared by identity with TrackMetadata.empty(), so only that
					// exact instance takes the title-only path.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String separator = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							String currentStatus = item.title + separator + separator + metadata.getSongTitle();
							trackInfoTitle = currentStatus;
						} else {
							String currentStatus = item.title;
							trackInfoTitle = currentStatus;
						}

						description = getString(((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)) + separator
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
								+ getString(R.string.metadata_bitrate, metadata.bitrate);

						trackInfoShoutcast = description;
					} else {
						String currentStatus = item.title;
						trackInfoTitle = currentStatus;
						trackInfoShoutcast = "";
					}
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog runs onPrepareDialog, which copies these fields into the view.
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String html) {
		// False for null and for the URI last marked bad; for example, after a stream at U failed
		// as unparseable, isNewHtml(U) is false until another URI is marked.
		return html != null && ! html.equals(lastBadHtml);
	}

	/**
	 * Close an open track info viewer and end the lookup
	 */
	void dismissTrackInfoViewer() {
		// Removing the dialog means the next request inflates a fresh view; the lookup state is
		// cleared too.
		removeDialog(TRACK_INFO_DIALOG_ID);
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * Put the track info fields into the track info viewer, if it exists
	 */
	void updateTrackViews() {
		// Passes the current field values to setTrackInfoTexts along with the dialog view.
		setTrackInfoTexts(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
	}

	/**
	 * Make the track info viewer start at its top
	 */
	void prepareTrackDialog() {
		// The next preparation of the info dialog starts at the top.
		trackInfoScrollY = 0;
	}

	/**
	 * Gates for the optional context menu entries and the share action in the options menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	// Context menu groups
	private static final int RINGER_ID = 1;
	private static final int NOTIFICATION_ID = 2;
	private static final int ALARM_ID = 3;
	private static final int SHARE_ID = 4;
	private static final int TRACK_INFO_TAG = 6;
	private static final int AUDIO_PLAY_FROM_FILE_ID = 11;
	private static final int AUDIO_QUEUE_FILE_ID = 12;
	private static final int AUDIO_CACHE_CANCEL_ID = 13;
	private static final int AUDIO_PLAY_ID = 14;
	private static final int AUDIO_RESUME_FILE_ID = 15;
	private static final int AUDIO_PAUSE_ID = 16;
	private static final int AUDIO_STOP_ID = 17;
	private static final int AUDIO_RESET_POSITION_ID = 18;
	private static final int AUDIO_CACHE_UNCACHE_ID = 19;

	/**
	 * Request code for the system settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * -1 means no sound request is waiting; it pairs with a pending track index of -1.
	 */
	private static final int PERMISSIONS_NONE = -1;
	private int pendingPermissionType = Audio607465.PERMISSIONS_NONE;
	private int pendingTrackIndex = -1;

	// Syncs the cache states of the playlist's tracks with the cached files and playback
	final class CacheSyncTask extends AsyncTask {
		Audio607465 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Without a playlist and a bound cache service there is nothing to reconcile and the
			// result is false.
			if ( currentPlaylist != null && activity.cacheService != null ) {
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if ( activity.audioService != null ) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, tracks are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop stops early once cancelled, as onStop requests.
					for ( int i = 0; i < count && !isCancelled(); i++ ) {
						AudioItem item = activity.playlist.getItem(i);
						if ( item != null ) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if ( activity.cacheService.hasEntry(uri) ) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A pinned entry is unpinned when storage is unavailable or its
								// file is gone. An unpinned DOWNLOADED entry is pinned if the file
								// exists, else reset to NONE.
								if ( cacheItem.pinned ) {
									if ( !(storageAvailable && activity.cacheFileExists(cacheItem.fileName)) ) {
										activity.cacheService.setItemPinned(uri, false);
										changed = true;
									}
								} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									if ( storageAvailable && activity.cacheFileExists(cacheItem.fileName) ) {
										activity.cacheService.setItemPinned(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are re-queued only when downloads are allowed and
								// the track is downloadable and not a live stream.
								if ( downloadAllowed && state == CacheItem.CacheState.QUEUED ) {
									if ( item.isDownloadable() && !item.type.isLiveStream() ) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if ( (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrent) ) {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if ( playingThisPlaylist && isCurrent ) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								// The current track is marked STREAMING or PLAYING while playing
								// and PAUSED while paused; when neither, it is skipped without a
								// change.
								if ( activity.audioService.isPlaying() ) {
									if ( activity.audioService.isStreaming() ) {
										service = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if ( !activity.audioService.isPaused() ) {
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemState(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the pin and download checks run; no playback
					// states are touched.
					int count = activity.playlist.size();
					changed = false;
					for ( int i = 0; i < count && !isCancelled(); i++ ) {
						AudioItem item = activity.playlist.getItem(i);
						if ( item != null ) {
							String uri = item.uri;
							if ( activity.cacheService.hasEntry(uri) ) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if ( cacheItem.pinned ) {
									if ( storageAvailable && activity.cacheFileExists(cacheItem.fileName) ) {
										continue;
									}
									activity.cacheService.setItemPinned(uri, false);
								} else {
									if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
										continue;
									}
									if ( storageAvailable && activity.cacheFileExists(cacheItem.fileName) ) {
										activity.cacheService.setItemPinned(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if ( activity.playlist != null ) {
				AudioCacheService service = activity.cacheService;
			}
			// The changed flag goes to onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread; the rows are redrawn only if something changed and the task
			// was not cancelled.
			Boolean changed = (Boolean) result;
			if ( !isCancelled() && changed && activity.recyclerView != null ) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
