/*
 * Runs a soundboard screen that shows a playlist in a RecyclerView through PlaylistAdapter and
 * drives playback by sending intents to a bound player service, whose local broadcasts it listens
 * to. The playlist is built straight from resource arrays, or, when Playlist.isExpandable reports
 * expandable track files, obtained from Audio533205_PlaylistManager, which loads, expands and
 * saves it in a background service and answers with PLAYLIST_* broadcasts that replace the
 * playlist and hand it to the player. onStart binds the player and registers three receivers, and
 * onStop saves, unbinds and unregisters them, so the binding and receivers exist only between
 * those two calls. Context-menu choices set a track as ringtone, notification or alarm sound after
 * a write-settings and storage-permission handshake held in pendingRequestCode and
 * pendingRequestType, share a track description, manage cached downloads, or open a track-info
 * dialog filled by a background metadata lookup.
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
 * Soundboard player activity
 * <p>
 * This activity presents a playlist of tracks to the user, and allows them to pick tracks to play
 * or cache. They can also set the track as the notification sound, ringtone, or alarm sound.
 */
public class Audio533205 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one value is shared by every instance of the activity in the process rather than
     * reset on each recreation.
     */
    private static boolean firstRun = true;

    /**
     * Check to see if our parent is available
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Audio service reference
     */
    private AudioService playerService;

    /**
     * Our playback area receiver
     */
    private AudioServiceReceiver playerReceiver;

    /**
     * Are we bound to the cache service?
     */
    private boolean cacheBound;

    /**
     * Cache service reference
     */
    private AudioCacheService cacheService;

    /**
     * Receiver for ringtone events
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receiver for playlist events
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Task that checks the cache state of the playlist
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track info view
     */
    private View trackInfoView;

    /**
     * Track info scroll position
     */
    int trackInfoScrollY;

    /**
     * Loaded track info
     */
    String trackTitle;
    /**
     * Like trackTitle, these fields are filled by fillTrackInfo, written to and read from the
     * instance-state bundle, and shown by onPrepareDialog, where a null or empty value hides that
     * section's heading, rule and text.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    /**
     * Holds the multi-line stream status block built from non-empty metadata; it is empty when the
     * lookup returned no metadata.
     */
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose track info is being fetched
     */
    AudioItem pendingItem;

    /**
     * Fetches info about a track in a background thread
     */
    TrackInfoLoader infoLoader;

    /**
     * The last URL that failed to load.
     */
    volatile String lastBadHtml;

    /**
     * Does the playlist come from expandable playlist files?
     */
    private boolean playlistExpandable;

    /**
     * Autoplay the first track once the playlist is ready?
     */
    private boolean autoPlayPending;

    /**
     * Is the instance being retained across a configuration change?
     */
    private boolean retainingInstance;

    /**
     * Our recycler view
     */
    protected RecyclerView recyclerView;

    /**
     * Our recycler view's layout manager
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action bar item
     */
    private MenuItem refreshItem;

    /**
     * Show busy icon pending?
     */
    private boolean progressPending;

    /**
     * Show the refresh action?
     */
    private boolean refreshNeeded;

    /**
     * Is the track info dialog showing?
     */
    boolean showingTrackInfo;

    /**
     * Our playlist
     */
    private Playlist playlist;

    /**
     * Cache API reference
     */
    private AudioCacheApi cacheApi;

    /**
     * Preferred player type
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Our period seek bar
     */
    private SeekBar seekBar;

    /**
     * TextView for showing current time
     */
    private TextView currentTimeView;

    /**
     * TextView for showing title text
     */
    private TextView trackTitleView;

    /**
     * Toolbar background color
     */
    private int toolbarColor;

    /**
     * Current status for display
     */
    private String statusText;

    /**
     * Value passed to StationNames for the shared station name
     */
    int themeColor = -1;

    /**
     * Pending request code for a pending ringtone permission request
     */
    private int pendingRequestCode = -1;

    /**
     * Pending request type for pending ringtone permission request
     */
    private int pendingRequestType = -1;

    /**
     * Toast that gets reused to show various toasts to user.
     */
    private Toast toast = null;

    /**
     * Null position value.
     */
    private int noPosition = -536870913;

    /**
     * No duration value.
     */
    private int noDuration = -536870913;

    /**
     * Bound to service?
     */
    private boolean serviceBound = false;

    /**
     * Binding to service?
     */
    private boolean serviceStarting = false;

    /**
     * Allow ringtone menu items
     */
    private boolean ringtoneEnabled = true;

    /**
     * Allow notification ringtone menu items
     */
    private boolean notificationEnabled = true;

    /**
     * Allow alarm menu items
     */
    private boolean alarmEnabled = true;

    /**
     * Allow share menu items
     */
    private boolean shareEnabled = true;

    /**
     * Show the share item in the action bar?
     */
    private boolean shareInActionBar = true;

    /**
     * Blink on or off?
     */
    private boolean blinkVisible = false;

    /**
     * Handler for posting dialog updates
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation when the activity was created
     */
    private int displayRotation = -1;

    /**
     * Auto playback index requested through Intent
     */
    private int autoPlayTrack = -1;

    /**
     * Shared preferences file name
     */
    private static final String PREFS_NAME = "com.fendanor.ghostsoundsoffline.SoundBoardActivity";

    /**
     * Bundle Key for requested autoplay track index
     */
    private static final String PARAM_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Shared preferences key for saved playlist list position
     */
    private static final String PREFS_LIST_POSITION = "listIndex";

    /**
     * Shared preferences key for saved repeat mode
     */
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * What playlist resource type
     */
    private static final Playlist.PlaylistType PLAYLIST_TYPE = Playlist.PlaylistType.MANUAL;

    /**
     * Default to off or sequential?
     */
    private static final Playlist.ShuffleMode SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL;

    /**
     * Id for our track metadata info dialog
     */
    static final int METADATA_DIALOG = 2;

    /**
     * Id for our progress dialog
     */
    static final int PROGRESS_DIALOG = 3;

    /**
     * Request code for Settings modification
     */
    private static final int REQUEST_CODE = 50;

    /**
     * Service connection
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Takes the service from the binder and reconciles playlists: a service with no playlist
        // or an empty one receives ours, while a service already holding the same playlist keeps
        // its copy, which then replaces ours and the adapter's so all three share one object and
        // its current index. A service holding a different playlist is left alone. Autoplay runs
        // only after this, because playTrack needs playerService; an explicit autoPlayTrack index
        // takes priority over autoPlayPending, which plays index 0.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            playerService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    // Player type 1 and auto-start off accompany every hand-over of a playlist to
                    // the service in this class, so the service is always configured the same way
                    // before a play intent arrives.
                    playerService.playerType = 1;
                    playerService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance means later index changes made here are seen
                    // by the service and vice versa, instead of two copies drifting apart.
                    playlist = servicePlaylist;
                    playerService.playerType = 1;
                    playerService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack is reset to -1 once used, so a later reconnection, for example
                // after onStop and onStart, does not replay the requested track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; playerService keeps its last reference until onDestroy, so
            // code guarded by playerService != null can still reach the old object.
            serviceBound = false;
        }

    };

    /**
     * Cache service connection
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Stores the cache service, then sets its working cache file before merging entries from
        // this activity's own cache file into it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio533205_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheApi = null;
        }

    };

    /**
     * Toggles the current time view on and off
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the current time view; blinkVisible holds the visibility to apply on
        // this tick and is then inverted, so starting from false the first tick hides the view,
        // the second shows it, and so on.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once a second while playing
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the player position and reschedules itself one second later only while the service
        // reports playing, so the loop ends by itself on pause or stop, and also once onStop has
        // nulled seekBar. A position of -1 means none is known: the bar receives -1 and the time
        // reads 0:00.
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        // SeekBar clamps progress to its range, so the -1 shows as an empty bar.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(Audio533205.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Return the class name array for parent activities
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Return the name of this activity for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533205_activity_title);
    }

    /**
     * Return true if our parent is available
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker with the key "material"; being static, one checker
        // serves every instance.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Settable toolbar shown?
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Can we override toolbar color?
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Is this a detail subactivity?
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Update the current toast to a new toast
     *
     * @param message Message to display
     */
    private void showToast(String message) {
        // Null or empty messages are ignored, which lets setRepeatMode callers pass null to change
        // the mode silently. One Toast is created lazily and reused, so a new message replaces the
        // text of the toast on screen instead of queueing another one behind it.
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

    /**
     * Return the event name for the current activity
     */
    private static String getEventName() {
        // Lower-casing the literal yields "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Return the activity type analytics name
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Creates the view
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Create our activity.
     *
     * @param savedInstanceState Used to save instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager is fetched here because onStart, which always follows onCreate,
        // registers all three receivers with it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533205_activity_title);

        // The play list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter content changes do not change the view's own size, so it
        // can avoid a full relayout of itself on item updates.
        recyclerView.setHasFixedSize(true);

        // Linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor starts at -1 on every new instance, so the default index is always looked up
        // here; it is later passed to StationNames.getName to build fallback share text.
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        // True when the track-info dialog was open or a lookup was in flight before recreation; in
        // that case loadPlaylist is asked for a maximum age of 0 instead of one day.
        boolean hadTrackInfo;
        if (savedInstanceState != null) {
            // Restore info dialog
            hadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hadTrackInfo;
            // The key is spelled "LastBad7Html" here and in onSaveInstanceState; both spellings
            // must stay identical or the value is lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled item means a lookup was running when the activity went away; if the
            // managed progress dialog is restored, its prepare step in onPrepareDialog starts a
            // new lookup for this item.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hadTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Refresh pending
            statusText = savedInstanceState.getString("StatusText");
            // Reapplied at once so the title view shows the last status or error message again
            // after recreation.
            if (statusText != null) {
                setStatusText(statusText);
            }
            // Restored before the options menu is built, so onCreateOptionsMenu can bring back the
            // refresh item and replay a pending busy indicator.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Keeps an unfinished ringtone permission flow alive across recreation; -1 in either
            // field means no request is pending.
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
        } else {
            hadTrackInfo = false;
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start; after recreation the request has already been
        // consumed, and reading it again would replay the track once the service connects.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(PARAM_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation, so first-track autoplay happens only if the flag is set
        // later.
        autoPlayPending = false;

        // Set up the playlist for playing
        if (!Audio533205_PlaylistManager.isLoadingOrExpanding(this)) {
            // see if we have playlist files
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio533205_track_types,
                    R.array.Audio533205_track_files
            );
            // Expandable playlists come from the manager service, so the refresh action is enabled
            // and a saved copy is requested; the maximum age is 86400000 ms, one day, normally,
            // and 0 while a track-info dialog is being restored.
            if (playlistExpandable) {
                refreshNeeded = true;

                // Attempt to read our saved or expanded playlist
                loadPlaylist(!showingTrackInfo && !hadTrackInfo ? 86400000L : 0L);
            } else {
                // No playlist files -- build the playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds with the same name string, so both paths describe the same
                // playlist.
                builder.name = "Audio533205/playlist_973757_856181_533205";
                // The four arrays are the same ones expandPlaylist sends to the manager's expand
                // action, so both paths read one track source.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio533205_track_files,
                        R.array.Audio533205_track_titles,
                        R.array.Audio533205_track_descriptions,
                        R.array.Audio533205_track_types
                );
                resourceBuilder.type = PLAYLIST_TYPE;
                // Shuffle comes from the constant and repeat from saved preferences, so a freshly
                // built playlist starts with the user's last repeat choice.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // refreshList creates the adapter on its first call, scrolls to the saved list
                // position and runs any autoplay request that can already be served.
                refreshList();
            }
        } else {
            // If first run, read initial files now, so we have something for expander to replace
            if (savedInstanceState == null) {
                // While an earlier instance's manager work is still running, only the expandable
                // flag is recomputed on a fresh start; the playlist itself arrives later through
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio533205_track_types,
                        R.array.Audio533205_track_files
                );
                refreshNeeded = playlistExpandable;
            }

            // Already expanding -- make sure progress icon pending
            if (Audio533205_PlaylistManager.isExpanding(this)) {
                // The options menu may not exist yet, in which case startProgressIndicator only
                // sets progressPending and onCreateOptionsMenu shows the indicator later.
                startProgressIndicator();
            }
        }

        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout; onDelayedAdLoad repeats the same call later.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation recorded at creation is the reference onPause compares against to tell a
        // rotation from leaving the screen.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Reload the content ad
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Restore our state
     *
     * @param savedInstanceState Previously saved instance in onSaveInstanceState()
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Format the track info into a string
     *
     * @param item The trackItem
     * @return Formatted string
     */
    private String describeTrack(AudioItem item) {
        // Builds "title (album, artist, year)" from the parts that are present, appends the URI
        // for remote items, and falls back to the bare URI when the title is empty; the result is
        // always wrapped in R.string.listening_to. Example: title "Wind", no album, artist "Owl"
        // and year "1999" give "Wind (Owl, 1999)"; with no album, artist or year the parentheses
        // are left out.
        String what = "";
        if (item != null) {
            // Both separators are ", ", so album, artist and year always read as a comma-separated
            // list inside the parentheses.
            final String insideParens = ", ";
            final String comma = ", ";
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += insideParens + artist;
                        }
                        if (haveYear) {
                            title += comma + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += comma + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their URI after a space, so shared text also carries the
                // track's address.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                what = title;
            } else {
                // Without a title the URI alone is used; if that is also empty, what stays "" and
                // the formatted string is built with an empty argument.
                String note = item.uri;
                if (note != null && note.length() > 0) {
                    what = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, what);
    }

    /**
     * Request permission to set audio from external storage
     *
     * @param type Sound groupId
     * @param item Sound's actual index
     */
    private void requestRingtonePermission(final int type, final int item) {
        // pendingRequestCode receives the sound kind (1 ringtone, 2 notification, 3 alarm) and
        // pendingRequestType the item index; every reader in this class uses the pair that way.
        pendingRequestCode = type;
        pendingRequestType = item;
        // Without WRITE_EXTERNAL_STORAGE the flow pauses for a rationale dialog or the system
        // prompt and resumes in onRequestPermissionsResult; with it the sound is set immediately
        // and the pending pair cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK asks the system using the stored kind as request code, so the
                                // result maps back to the same sound kind; Cancel and any other
                                // button value drop the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User opted in
                                        ActivityCompat.requestPermissions(Audio533205.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User opted out
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We have permission -- treat it like the user clicked yes
            switch (type) {
                // Kinds map onto RingtoneManager types; any other value sets nothing and only
                // clears the pending pair.
                case 1:
                    setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Load the playlist in a background thread
     *
     * @param durationMsecs Maximum age of playlist file in millisecs
     */
    private void loadPlaylist(long durationMsecs) {
        // Sends a LOAD action to the playlist manager service with the file name and maximum age;
        // the answer arrives later as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
        // receiver fall back to expandPlaylist.
        Intent intent = new Intent("com.fendanor.ghostsoundsoffline.Audio533205.PlaylistManager.action.LOAD", null, this, Audio533205_PlaylistManager.class);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533205_playlist.json");
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", durationMsecs);
        startService(intent);
    }

    /**
     * Fill the displayable track info fields
     *
     * @param trackItem Track to describe
     * @param metadata  Stream metadata, if any
     */
    private void fillTrackInfo(AudioItem trackItem, TrackMetadata metadata) {
        // With metadata, the title becomes the item title, two line separators and the song title,
        // and the status block lists online or offline, current and unique listeners, peak,
        // maximum and bitrate, one per line; without it both come from the item alone. Artist,
        // album and year are always blanked, so onPrepareDialog hides those sections.
        String description;
        // The comparison with TrackMetadata.empty() uses != and therefore object identity, not
        // equals.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Wind" and song "Howl" give "Wind", a blank line, then "Howl";
            // an empty song title leaves just "Wind".
            trackTitle = metadata.getSongTitle().length() > 0 ? trackItem.title + separator + separator + metadata.getSongTitle() : trackItem.title;
            description = getString(
                    metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) +
                    separator +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    separator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    separator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    separator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackTitle = trackItem.title;
            description = "";
        }
        trackShoutcast = description;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = trackItem.description;
    }

    /**
     * Prepare displayable version of track info
     *
     * @param metadata Modified track info to display
     */
    void prepareTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
        // Clears the loader and pending item immediately, then posts the dialog swap to the
        // handler, which was created on the main thread with the activity, so it works whichever
        // thread delivers the lookup result.
        infoLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog rather than just hiding
                    // it, so it is not recreated when the activity restores its dialogs; the
                    // scroll offset is reset so each new track opens at the top.
                    removeDialog(PROGRESS_DIALOG);
                    fillTrackInfo(trackItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(METADATA_DIALOG);
                    hasNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Forget the track info lookup and the item it was for
     */
    void resetTrackInfo() {
        infoLoader = null;
        pendingItem = null;
    }

    /**
     * Put the track info fields into the track info view, if it exists
     */
    void updateTrackViews() {
        setTrackInfoTexts(trackInfoView, trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription);
    }

    /**
     * Make the track info dialog start at its top
     */
    void prepareTrackDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Give user a rationale for a permissions request, then ask for permission if they agree.
     *
     * @param message         Message explaining why we need a permission
     * @param listener        User has input listener
     * @param cancelListener  Dialog cancellation listener
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that tells them apart by its which argument, and back or
        // outside-touch cancellation goes to the cancel listener, so every way out of the dialog
        // reaches one of the two.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Is this URL different from the last one that failed?
     *
     * @param url URL to check
     * @return True if the URL is set and not the last failing one
     */
    private boolean hasNewHtml(String url) {
        // Lets a live-stream lookup be skipped for the URL recorded as failing; a null URL never
        // counts as new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Is the cached file present on disk?
     *
     * @param fileName Cached file name
     * @return True if the file exists
     */
    private boolean isCachedFileAvailable(String fileName) {
        // Returns false without touching the disk when no cache service is held or the name is
        // null or empty; otherwise asks the service for the file's path and checks that it exists.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Handle permission request result
     *
     * @param requestCode  The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions which is either
     *                     PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the sound kinds that requestRingtonePermission used as request codes,
        // and pendingRequestType still holds the item index from that call. A denial, or an empty
        // result array from an interrupted request, sets nothing. The pending pair is cleared
        // afterwards on every path, including codes passed to the base class.
        switch (requestCode) {
            case 1:
            case 2:
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case 1:
                            setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case 2:
                            setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case 3:
                            setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Set the repeat mode for our service and playlist
     *
     * @param mode    New repeat mode
     * @param message A short message to show to the user (blank for no message)
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the mode to the service and the local playlist, then saves its enum name with a
        // synchronous commit, so getRepeatMode and playlists built later start from it.
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREFS_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }
        showToast(message);
    }

    /**
     * Set the current status text
     *
     * @param status Status text to display to the user
     */
    private void setStatusText(String status) {
        statusText = status;
        // The title view is looked up lazily and cached; playTrack and onStop reset the cache to
        // null, forcing a fresh lookup on the next call.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Set the current time text
     *
     * @param text Time to display
     */
    private void setCurrentTimeText(String text) {
        // Cached after the first successful lookup; unlike trackTitleView, onStop does not reset
        // it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Play the specified track
     *
     * @param index Position in the track list
     */
    private void playTrack(int index) {
        // Moves the playlist's current index first, so the playlist handed to the service already
        // points at the chosen track, then asks the service to play that index with a service
        // intent. Nothing is sent without a service reference. When the binding flag is down, the
        // same intent is also used to bind again, and onServiceConnected completes the hand-over.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem trackItem = null;
        // Until refreshList has set an adapter no item is found and no play intent is sent,
        // although the playlist's index has already moved.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            trackItem = (AudioItem) playlistAdapter.getItem(index);
        }
        if (trackItem != null) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.playerType = 1;
                playerService.setAutoStart(false);
                Intent intent = new Intent(playerService.getPlayAction(), null, this,
                        playerService.getClass());
                intent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", index);
                startService(intent);
                // Forces setStatusText to look the title view up again on its next call.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Set the sound as a ringtone, notification sound, or alarm sound.
     *
     * @param index Index of the desired sound
     * @param type  Ringtone, notification, alarm
     */
    private void setAsSound(int index, int type) {
        // Checks run in order: external storage mounted, playlist present and index valid, not a
        // live stream, and for the ringtone type only, a phone radio; each failure shows a long
        // toast, naming the sound type where relevant. When all pass, SetRingtoneService receives
        // the item, the playlist folder and the type, and reports back with RINGTONE_SET or ERROR
        // broadcasts.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // If it looks like a stream, blow it off
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Return a name for the given sound type
     *
     * @param type Sound type (RingtoneManager.TYPE_*)
     * @return Resource string for this sound type
     */
    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types have names and any other value throws
        // IllegalArgumentException; every caller in this class passes one of those three
        // constants.
        int rid;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                rid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                rid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                rid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(rid);
    }

    /**
     * Create the options menu
     *
     * @param menu Action bar menu
     * @return True to continue displaying
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Trims the inflated menu: share is pinned to the action bar or removed, and refresh is
        // kept only for expandable playlists. refreshItem is stored because startProgressIndicator
        // needs it, and a busy indicator requested before the menu existed (progressPending) is
        // shown now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareInActionBar) {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Enable the refresh icon
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startProgressIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Initialize the dialog
     *
     * @param id Dialog identifier
     * @return Dialog to show
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds managed dialogs by id. The metadata dialog inflates trackInfoView on each
        // creation and keeps the reference, since onPrepareDialog and onSaveInstanceState read
        // from it; OK and cancel both clear showingTrackInfo so neither the prepare step nor the
        // saved state treats the dialog as open.
        switch (id) {
            case METADATA_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case PROGRESS_DIALOG:
                // The progress dialog is indeterminate; cancelling it stops a running loader with
                // cancel(true), forgets the item and removes the dialog, and does nothing if no
                // loader is running.
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return loadingDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Get the active repeat mode
     *
     * @return Repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The saved name defaults to OFF when nothing was stored, so the fallback chain below
        // (playlist, service, OFF) is reached only if the preferences object is unavailable.
        // Example: after the user picks all tracks, setRepeatMode stores "ALL_TRACKS" and this
        // returns RepeatMode.ALL_TRACKS.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Get the default shuffle mode
     *
     * @return Shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // SHUFFLE_MODE is the non-null constant SEQUENTIAL, so the result is SEQUENTIAL; the
        // fallbacks below apply only to a null constant.
        Playlist.ShuffleMode shuffleMode = SHUFFLE_MODE;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Handling a user option selection
     *
     * @param item User's choice
     * @return True if we handled it
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case sets handled; anything left unhandled, such as the shuffle items or the repeat
        // items while no playlist exists, is passed to the base class, whose answer becomes the
        // result.
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Only shows a toast saying there is no current track, whatever the service is
                // playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so refreshList can scroll back to it
                // when PLAYLIST_EXPANDED delivers the new playlist.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Menu repeat changes pass a null message, so showToast stays silent; without a
                // playlist the item falls through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Text is chosen in order: the service's now-playing text when the service is
                // active and the text is not the "no track" string, plus the current item's URI if
                // remote; otherwise the local playlist's current track through describeTrack; if
                // still empty, a generic line naming the station for themeColor.
                if (playerService != null && playerService.isActive()) {
                    String nowPlayingText = playerService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem trackItem = playerService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, themeColor))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.stop:
                // A stop intent is sent only with a service reference, but the item counts as
                // handled either way.
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null,
                            this, playerService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        boolean result;
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Clear references
     */
    @Override
    protected void onDestroy() {
        // Stops playback when the activity is finishing for good; retainingInstance, set by
        // onRetainCustomNonConfigurationInstance during a configuration change, lets the sound
        // continue across recreation. The info loader is cancelled with interruption so it no
        // longer works for a destroyed activity.
        if (playerService != null && !retainingInstance) {
            if (playerService.isPlaying()) {
                Intent intent = new Intent(playerService.getStopAction(), null,
                        Audio533205.this, playerService.getClass());
                startService(intent);
            }
        }
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;
        playerService = null;
        super.onDestroy();
    }

    /**
     * Update the actual repeat menu item when the submenu is displayed
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is prepared, the repeat submenu item matching the saved mode is
        // checked; OFF and any other unlisted mode map to repeat_mode_off.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // Repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Safely modify the dialog before it is shown
     *
     * @param id       Id of dialog being shown
     * @param dialog   Dialog to be shown
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown. For the metadata dialog it fills each section
        // from the stored fields and hides empty ones; for the progress dialog it starts the
        // lookup for pendingItem, so showing PROGRESS_DIALOG is how a track-info lookup begins.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case METADATA_DIALOG:
                // Guarded by showingTrackInfo so a dialog restored after the user closed it is not
                // refilled.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title shows a placeholder string instead of hiding the
                        // title row.
                        titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistRuleView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // fillTrackInfo blanks artist, album and year, so after it runs these three
                    // sections are hidden; each section shows its heading, rule and text together
                    // or hides all three.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (artistRuleView != null) {
                            artistRuleView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(View.GONE);
                        }
                        if (artistRuleView != null) {
                            artistRuleView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                    View albumRuleView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (albumRuleView != null) {
                            albumRuleView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(View.GONE);
                        }
                        if (albumRuleView != null) {
                            albumRuleView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                    View yearRuleView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (yearRuleView != null) {
                            yearRuleView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(View.GONE);
                        }
                        if (yearRuleView != null) {
                            yearRuleView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRuleView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // Holds the status block from fillTrackInfo, so it appears only when the
                    // lookup returned non-empty metadata.
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeaderView != null) {
                            shoutcastHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastRuleView != null) {
                            shoutcastRuleView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeaderView != null) {
                            shoutcastHeaderView.setVisibility(View.GONE);
                        }
                        if (shoutcastRuleView != null) {
                            shoutcastRuleView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionRuleView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeaderView != null) {
                            descriptionHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionRuleView != null) {
                            descriptionRuleView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after layout, when the
                            // ScrollView knows its content height; it uses trackInfoScrollY,
                            // captured by onSaveInstanceState and reset to 0 by prepareTrackInfo
                            // for each new track.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scrollView2 = scrollView;
                                // Restore the saved scroll position once laid out
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView2.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeaderView != null) {
                            descriptionHeaderView.setVisibility(View.GONE);
                        }
                        if (descriptionRuleView != null) {
                            descriptionRuleView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case PROGRESS_DIALOG:
                // Picks a loader by item kind: live streams use LiveStreamInfoTask unless the URL
                // is the last failing one, in which case the dialog is filled at once with empty
                // metadata; assets open a file descriptor for AssetInfoTask; anything else gives
                // its URI to AudioTask. Each loader reports through a callback into
                // prepareTrackInfo.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            ResultListenerHolder.ResultListener callback = new ResultListenerHolder.ResultListener() {
                                @Override
                                public void onResult(TrackMetadata metadata) {
                                    prepareTrackInfo(item, metadata);
                                }
                            };
                            LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
                            // infoLoader is stored before execute so the progress dialog's cancel
                            // listener and onDestroy can stop it.
                            infoLoader = task;
                            task.execute(item.uri);
                        } else {
                            prepareTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        ResultListenerHolder.ResultListener callback = new ResultListenerHolder.ResultListener() {
                            @Override
                            public void onResult(TrackMetadata metadata) {
                                prepareTrackInfo(item, metadata);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoLoader = task;
                            try {
                                String fromUri = item.uri;
                                String subfolder = playlist != null ? playlist.folder : null;
                                if (subfolder != null && !"".equals(subfolder)) {
                                    // Example: folder "sounds" and uri "wind.mp3" open
                                    // "sounds/wind.mp3" from the assets; a null or empty folder
                                    // leaves the uri unchanged.
                                    fromUri = subfolder + "/" + fromUri;
                                }
                                task.execute(getAssets().openFd(fromUri));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoLoader = null;
                                pendingItem = null;
                                if (handler != null) {
                                    final AudioItem trackItem = item;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio533205.this.removeDialog(PROGRESS_DIALOG);
                                            prepareTrackInfo(trackItem, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            AudioTask task = new AudioTask(callback);
                            infoLoader = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, for example when a restored progress dialog outlived
                    // its lookup, the dialog is removed once the current prepare step has
                    // finished.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio533205.this.removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Called before a configuration change
     *
     * @return An object that will be passed back to us in the next call to onCreate().
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change so onDestroy and onUserLeaveHint leave playback running;
        // the flag stays set until the next onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Clean up
     */
    @Override
    protected void onPause() {
        // Stops playback on pause unless the display rotation differs from the one recorded in
        // onCreate. Example: created at ROTATION_0 and paused while still at ROTATION_0 sends
        // stop; paused after turning to ROTATION_90 keeps playing. The list position is saved on
        // every pause.
        super.onPause();
        // Stop playback unless the display rotated since the activity was created
        if (playerService != null && playerService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (displayRotation == rotation) {
                    Intent intent = new Intent(playerService.getStopAction(), null,
                            Audio533205.this, playerService.getClass());
                    startService(intent);
                }
            }
        }

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Save the instance state
     *
     * @param outstate Instance state to be saved
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        // Writes the same keys onCreate reads. The scroll offset is taken from the live dialog
        // only while it is showing; otherwise the key is absent and onCreate falls back to 0.
        super.onSaveInstanceState(outstate);
        if (pendingItem != null) {
            outstate.putParcelable("GettingTrackInfo", pendingItem);
        }
        outstate.putString("LastBad7Html", lastBadHtml);
        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", trackTitle);
        outstate.putString("TrackInfoAlbum", trackAlbum);
        outstate.putString("TrackInfoArtist", trackArtist);
        outstate.putString("TrackInfoYear", trackYear);
        outstate.putString("TrackInfoShoutcast", trackShoutcast);
        outstate.putString("TrackInfoDescription", trackDescription);
        outstate.putBoolean("StartProgressWhenActionReady", progressPending);
        outstate.putBoolean("NeedRefreshAction", refreshNeeded);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outstate.putString("StatusText", statusText);
        outstate.putInt("PendingRequestCode", pendingRequestCode);
        outstate.putInt("PendingRequestType", pendingRequestType);
    }

    /**
     * Save the list position in local preferences
     */
    private void saveListPosition() {
        // Stores the first fully visible row, or 0 when none is fully visible and the layout
        // manager reports -1, in this activity's own preferences from getPreferences rather than
        // the PREFS_NAME file; refreshList reads it back.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(PREFS_LIST_POSITION, listIndex);
                    ed.commit();
                }
            }
        }
    }

    /**
     * Bind to the player and register the broadcast receivers
     */
    @Override
    protected void onStart() {
        // Binds the player unless already bound or binding; serviceStarting blocks a second bind
        // while onServiceConnected is pending, and onStop resets both flags. Each receiver is
        // registered only when its field is null, and onStop nulls the field after unregistering,
        // so each receiver is registered at most once at a time.
        super.onStart();

        // Get the preferred player
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the player
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            // BIND_AUTO_CREATE creates the service if needed; binding alone does not start it, so
            // it runs while bound unless a play intent has started it.
            Intent intent = new Intent("com.fendanor.ghostsoundsoffline.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the broadcast receivers
        if (playerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fendanor.ghostsoundsoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fendanor.ghostsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fendanor.ghostsoundsoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fendanor.ghostsoundsoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fendanor.ghostsoundsoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                broadcastManager.registerReceiver(playerReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fendanor.ghostsoundsoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fendanor.ghostsoundsoffline.Audio533205.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fendanor.ghostsoundsoffline.Audio533205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fendanor.ghostsoundsoffline.Audio533205.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fendanor.ghostsoundsoffline.Audio533205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fendanor.ghostsoundsoffline.Audio533205.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Disconnect from the player and unregister the receivers
     */
    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // cancels the cache sync task, unbinds, unregisters all three receivers and drops cached
        // views. Broadcasts sent while the activity is stopped are therefore not received.
        super.onStop();

        if (playlistExpandable && !Audio533205_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (playerReceiver != null) {
            broadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        // Nulling seekBar also ends the progressUpdater loop at its next run.
        seekBar = null;

        // Make sure progress icons are reset
        stopProgressIndicator();
    }

    /**
     * Called when toolbar color palette is ready
     *
     * @param color Base color for toolbar
     * @param vibrantColor Accent color for buttons
     */
    @Override
    protected void onToolbarSwatchReady(int color, int vibrantColor) {
        // -1 means no swatch color was found, and the previous value is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * User hit the home key, or something else that suggests they are leaving
     */
    @Override
    protected void onUserLeaveHint() {
        // Leaving by the home key or a similar action stops playback unless a configuration change
        // is in progress.
        if (playerService != null && !retainingInstance) {
            if (playerService.isPlaying()) {
                Intent intent = new Intent(playerService.getStopAction(), null,
                        Audio533205.this, playerService.getClass());
                startService(intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Receiver for ringtone events
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Receiver for ringtone manager
         *
         * @param context Our context
         * @param intent  Our intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result is acted on
            if (!"com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fendanor.ghostsoundsoffline.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Receiver for playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Receiver for playlist manager
         *
         * @param context Our context
         * @param intent  Our intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both swap in the manager's current playlist, reapply the saved
            // repeat and shuffle modes, sync the player and rebuild the list; LOADED also saves a
            // local copy and EXPANDED stops the busy indicator. NOT_LOADED falls back to
            // expansion, an ERROR with ERROR_EXPANDING stops the indicator, and SAVED and the
            // other errors change nothing.
            String action = intent.getAction();
            if ("com.fendanor.ghostsoundsoffline.Audio533205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceTrack = false;
                if (playerService != null) {
                    Playlist servicePlaylist = playerService.getPlaylist();
                    // serviceTrack is computed against the old playlist before the swap, so it
                    // means the service had no playlist or was holding this one; it is true only
                    // when playerService is non-null.
                    serviceTrack = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio533205_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    // Save locally, just in case
                    savePlaylist();

                    if (serviceTrack) {
                        // Hands the new list to the service again after syncServicePlaylist, which
                        // can return early without doing so.
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 1;
                    }
                }
            } else if ("com.fendanor.ghostsoundsoffline.Audio533205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fendanor.ghostsoundsoffline.Audio533205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceTrack = false;
                if (playerService != null) {
                    Playlist servicePlaylist = playerService.getPlaylist();
                    serviceTrack = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio533205_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    // Sync service to new playlist
                    if (serviceTrack) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 1;
                    }
                }
                stopProgressIndicator();
            } else if ("com.fendanor.ghostsoundsoffline.Audio533205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fendanor.ghostsoundsoffline.Audio533205.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf needs the extra to hold an exact PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressIndicator();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Hand a new playlist to the player service, keeping the playing track position in sync
     *
     * @param newPlaylist The new playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a playlist, the playback position is copied into the new list
        // before hand-over. If that playlist does not match ours but isSamePlaylist holds, the new
        // list's index follows the service; if it is another list altogether, the method returns
        // and the service keeps it. Example: service index 4 still naming the playing item gives
        // the new list index 4; otherwise the playing item is searched by identity, then by URI,
        // and a find at 6 sets index 6, while no find leaves the index unchanged.
        if (playerService != null && newPlaylist != null) {
            Playlist nowPlaying = playerService.getPlaylist();
            if (nowPlaying != null) {
                Playlist.prepare();
                if (!nowPlaying.matches(playlist)) {
                    if (!nowPlaying.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Synchronize the track positions to new playlist
                    int index = nowPlaying.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(nowPlaying.getItem(index), playerService.getCurrentItem())) {
                        AudioItem item = playerService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackPosition = playerService.getPlaybackPosition();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.playerType = 1;
        }
    }

    /**
     * Set up the audio list
     */
    private void refreshList() {
        // Does nothing before onCreate has found the recycler view. The adapter is created once
        // and later only given the new playlist, and the saved scroll position is applied on each
        // call. Autoplay starts only when the service is stopped, or paused on a different
        // playlist; a request while this same playlist is paused or anything is playing is
        // consumed without playing.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio533205);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore current position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREFS_LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start any requested autoplay
        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                boolean forcePlay = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !forcePlay)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean forcePlay = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !forcePlay)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Save the playlist
     */
    private void savePlaylist() {
        // The playlist is published through the manager's static current-playlist slot before the
        // SAVE action starts, since the intent carries only the file name.
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent("com.fendanor.ghostsoundsoffline.Audio533205.PlaylistManager.action.SAVE", null, this, Audio533205_PlaylistManager.class);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533205_playlist.json");
        Audio533205_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expand the actual playlist
     */
    private void expandPlaylist() {
        // Publishes a playlist with only name, type, modes and owner set as the manager's starting
        // point, then sends the resource array ids and file name with save-after-expanding on, so
        // the expanded list is written to the same JSON file loadPlaylist reads. The busy
        // indicator started here is stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Intent intent = new Intent("com.fendanor.ghostsoundsoffline.Audio533205.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio533205_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio533205/playlist_973757_856181_533205";
        builder.type = PLAYLIST_TYPE;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio533205_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533205_track_files);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533205_track_titles);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533205_track_descriptions);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533205_track_types);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533205_playlist.json");
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startProgressIndicator();
    }

    /**
     * Show an indeterminate progress icon
     */
    private void startProgressIndicator() {
        // Show progress icon if we have one, else remember to show it later
        if (refreshItem != null) {
            // Expanding the refresh item's action view shows the indicator; without the item,
            // progressPending defers it until onCreateOptionsMenu.
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Stop the progress icon
     */
    private void stopProgressIndicator() {
        // progressPending is cleared even without a menu item, cancelling any deferred start.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Playback area broadcast receiver/updater
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Receiver for player manager
         *
         * @param context Our context
         * @param intent  Our intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores every player broadcast unless the service holds this activity's playlist, so
            // another list's state never redraws this one. STATE_CHANGED redraws all rows,
            // POSITION_CHANGED moves the seek bar and time text when a seek bar exists, and ERROR
            // shows its message as status text.
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.fendanor.ghostsoundsoffline.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.STATE");
                intent.getIntExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fendanor.ghostsoundsoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.fendanor.ghostsoundsoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.fendanor.ghostsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not used by the soundboard
            } else if ("com.fendanor.ghostsoundsoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fendanor.ghostsoundsoffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }

    }

    /**
     * Cache broadcast receiver/updater
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Receiver for cache events; nothing is updated here
         *
         * @param context Our context
         * @param intent  Our intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Task that brings the cache states of the playlist items up to date
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Read throughout doInBackground and onPostExecute, so it has to be assigned before
         * execute.
         */
        Audio533205 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Walks the playlist on a background thread, stopping early when cancelled, and brings
            // each cache record in line with the disk and the player. Pinned records are unpinned
            // when storage is unavailable or the file is gone; downloaded unpinned records are
            // pinned if the file exists and reset to NONE if not. The returned flag tells
            // onPostExecute whether to redraw.
            Playlist playlist = owner.playlist;
            boolean modified = false;
            if (playlist != null && owner.cacheService != null) {
                boolean allowCaching = NetworkState.isStorageAvailable();
                boolean allowQueueing = NetworkState.isDownloadAllowed();
                if (owner.playerService != null) {
                    // When another playlist is playing, trackItem is an empty item, and the
                    // now-playing update further down is gated on isPlaylistPlaying as well.
                    boolean isPlaylistPlaying = owner.playlist.isSamePlaylist(owner.playerService.getPlaylist());
                    AudioItem trackItem = isPlaylistPlaying ? owner.playerService.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();
                    for (int pos = 0; pos < n && !isCancelled(); pos++) {
                        AudioItem item = owner.playlist.getItem(pos);
                        if (item != null) {
                            String url = item.uri;
                            boolean isNowPlaying = item.isSameAs(trackItem);
                            // Items without a cache record skip the reconciliation but can still
                            // receive a playing state below.
                            if (owner.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    // Caching not allowed, or file got moved or deleted
                                    if (!(allowCaching && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.cacheService.setItemPinned(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setItemPinned(url, true);
                                    } else {
                                        owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                // QUEUED records are queued again only when downloads are allowed
                                // and the item is downloadable and not a live stream; PLAYING or
                                // STREAMING records that are not the current track of this
                                // playlist become STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (allowQueueing && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !isNowPlaying)) {
                                    // Turn off if no longer streaming or playing
                                    owner.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // For the current track of this list, playing maps to STREAMING or
                            // PLAYING by the service's streaming flag and paused maps to PAUSED;
                            // in any other player state continue leaves the record unchanged.
                            if (isPlaylistPlaying && isNowPlaying) {
                                CacheItem.CacheState state;
                                if (owner.playerService.isPlaying()) {
                                    state = owner.playerService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!owner.playerService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setItemState(url, state);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // No player service yet -- only fix up the cached states
                    int n = owner.playlist.size();
                    // Without a player the same disk reconciliation runs but no playing states
                    // change; every record that reaches the end of this branch was changed, so
                    // modified is set there.
                    for (int pos = 0; pos < n && !isCancelled(); pos++) {
                        AudioItem item = owner.playlist.getItem(pos);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (allowCaching && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCaching && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setItemPinned(url, true);
                                    } else {
                                        owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(modified);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean modified) {
            // Redraws only when something changed, the task was not cancelled and the activity
            // still has its list.
            if (!isCancelled() && modified && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Does this playlist control the player?
     *
     * @return True if we are controlled by the player.
     */
    private boolean isPlaylistPlaying() {
        // True when a service reference exists and it holds the same playlist as this activity,
        // whether or not sound is currently playing.
        return playerService != null
                && playlist != null
                && playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * Can we write settings?
     *
     * @return True if ok to write settings, false otherwise
     */
    private boolean canWriteSettings() {
        // From API level M writing system settings needs user-granted access, which
        // Settings.System.canWrite reports; older levels always allow it. Because && binds tighter
        // than ||, the expression reads (M or newer and canWrite) or older than M.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && android.provider.Settings.System.canWrite(this)
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * Request WRITE_SETTINGS access
     *
     * @param requestCode Code to be used for the subsequent ringtone permission request
     * @param type        Index of the sound
     */
    private void requestWriteSettingsPermission(int requestCode, final int type) {
        // Stores the sound kind and item index, explains the need in a dialog, and on OK opens the
        // system write-settings screen for this package; the answer comes back to onActivityResult
        // under REQUEST_CODE, which continues with requestRingtonePermission.
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User opted in
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fendanor.ghostsoundsoffline"));
                                startActivityForResult(intent, REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User opted out
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * Do we have telephony that could use the ringtone service?
     *
     * @return True if we have telephony
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present, so only a device reporting
        // PHONE_TYPE_NONE hides the ringtone item and blocks setting a ringtone.
        TelephonyManager pm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return pm == null || pm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Continue a pending ringtone request once settings access is granted
     *
     * @param requestCode Intent that started this activity
     * @param resultCode  Result code of this activity
     * @param data        Data returned by this activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings request is handled, and canWriteSettings decides rather than
        // resultCode. If access is now granted and a request is pending, the storage-permission
        // step runs with the stored kind and index; if access is still missing, the pending
        // request is dropped.
        if (requestCode == REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reload or re-expand the playlist when coming back
     */
    @Override
    protected void onRestart() {
        // On return from stopped, an expandable playlist is refreshed by the status the manager
        // last recorded: EXPANDED runs expansion again, SAVED reloads the file with the one-day
        // limit, and any other status leaves the list as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio533205_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Respond to a widget view click
     *
     * @param v The view that was clicked
     */
    @Override
    public void onClick(View v) {
        // Play hands the playlist to the service and plays its current index, or 0 without a
        // playlist; pause and stop need only a service reference. Previous and next go to the
        // service when it holds this playlist; otherwise they only move the local playlist's index
        // and redraw the rows.
        if (v != null) {
            Intent intent;
            int id = v.getId();
            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 1;
                    intent = new Intent(playerService.getPlayAction(), null, this,
                            playerService.getClass());
                    intent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    intent = new Intent(playerService.getPauseAction(), null,
                            this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    intent = new Intent(playerService.getStopAction(), null,
                            this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    intent = new Intent(playerService.getPreviousAction(), null,
                            this, playerService.getClass());
                    startService(intent);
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
                if (isPlaylistPlaying()) {
                    intent = new Intent(playerService.getNextAction(), null,
                            this, playerService.getClass());
                    startService(intent);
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
                // The shuffle mode is not changed here
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode newMode;
                Playlist.RepeatMode currentMode = getRepeatMode();
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // saving each step and toasting the new mode.
                switch (currentMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Play the clicked track
     *
     * @param position Position of the item clicked
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, which RecyclerView reports for rows that are no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Set up the context menu
     *
     * @param menu     Context menu to display
     * @param position Position of the item selected
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share) and each item
        // id is the track position, which onContextItemSelected reads back. The ringtone entry
        // also requires telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handle a click on the context menu
     *
     * @param item Item on context menu to process
     * @return True to continue processing
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on group id, using the item id as track position. Groups 1 to 3 go through
        // requestWriteSettingsPermission first when settings access is missing, otherwise straight
        // to requestRingtonePermission; 4 shares the described track; 11 to 19 handle download,
        // cancel, play, pause, stop, progress reset and delete; group 6 opens the track-info
        // lookup.
        int context = item.getItemId();
        if (context != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                menuGroups:
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(1, context);
                                return true;
                            }
                            requestWriteSettingsPermission(1, context);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(2, context);
                                return true;
                            }
                            requestWriteSettingsPermission(2, context);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(3, context);
                                return true;
                            }
                            requestWriteSettingsPermission(3, context);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem item2 = playlist.getItem(context);
                                if (item2 != null) {
                                    String trackInfo = describeTrack(item2);
                                    String text = trackInfo.length() == 0
                                            ? getString(R.string.listening_to, StationNames.getName(this, themeColor))
                                            : trackInfo;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    default:
                        switch (groupId) {
                            case 11:
                                // Download the track, then play it
                                if (playlist != null) {
                                    AudioItem item2 = playlist.getItem(context);
                                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                                        // Builds a PendingIntent that plays this track on
                                        // AudioService once the download finishes, carrying the
                                        // playlist id, manager prefix, title and a nested
                                        // PendingIntent that reloads the playlist file. With flags
                                        // 0, an existing PendingIntent with the same request code
                                        // and an equal intent is returned unchanged, extras
                                        // included, so the request codes must differ from track to
                                        // track.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = item2.title;
                                        Intent playIntent = new Intent("com.fendanor.ghostsoundsoffline.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", context);
                                        playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio533205_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio533205_PlaylistManager.createLoadIntent(this,
                                                "Audio533205_playlist.json");
                                        playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // With the cache service bound the download starts
                                            // directly; otherwise the same request goes to
                                            // AudioCacheService as a DOWNLOAD intent. Either path
                                            // leaves the inner switch, runs the analytics calls
                                            // and returns true.
                                            if (cacheService != null) {
                                                cacheService.startDownload(item2.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", item2.uri);
                                            downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                // break menuGroups leaves the outer switch and reaches the final
                                // return true without the analytics calls.
                                break menuGroups;
                            case 12:
                                // Download the track without playing it
                                if (playlist != null) {
                                    AudioItem item2 = playlist.getItem(context);
                                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.queueDownload(item2.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", item2.uri);
                                        downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem item2 = playlist.getItem(context);
                                    if (item2 != null) {
                                        cacheService.cancelDownload(item2.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 14:
                            case 15:
                                // Groups 14 and 15 both play the track at this position.
                                playTrack(context);
                                break;
                            case 16:
                                // Pause and stop act only when the service holds this playlist and
                                // the position is its current track.
                                if (playerService != null && playlist != null
                                        && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(context)) {
                                    playerService.playerType = 1;
                                    playerService.setAutoStart(false);
                                    Intent pauseIntent = new Intent(playerService.getPauseAction(), null,
                                            this, playerService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (playerService != null && playlist != null
                                        && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(context)) {
                                    playerService.playerType = 1;
                                    playerService.setAutoStart(false);
                                    Intent stopIntent = new Intent(playerService.getStopAction(), null,
                                            this, playerService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                                break menuGroups;
                            case 18:
                                // Reset the track's playback progress
                                if (playerService != null && playlist != null) {
                                    // For the current track of this list the service seeks to 0
                                    // and the stored progress is cleared; for other tracks only
                                    // the cache record is cleared, which needs the cache service.
                                    // The rows are redrawn so the cleared progress shows.
                                    boolean progressReset = false;
                                    if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(context)) {
                                        playerService.playerType = 1;
                                        playerService.setAutoStart(false);
                                        playerService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setItemProgress(playlist.getUri(context), 0);
                                        }
                                        progressReset = true;
                                    } else if (cacheService != null) {
                                        cacheService.setItemProgress(playlist.getUri(context), 0);
                                        progressReset = true;
                                    }
                                    if (progressReset) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            case 19:
                                // Delete the cached file
                                if (playlist != null) {
                                    // Deletes through the bound cache service, or else sends a
                                    // DELETE intent with the track URI.
                                    AudioItem item2 = playlist.getItem(context);
                                    if (item2 != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCached(item2.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", item2.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                // Unknown groups go to the base class, whose result is returned.
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                // Show the track info
                AudioItem item2 = playlist.getItem(context);
                if (item2 != null) {
                    item2.type.isLiveStream();
                    // pendingItem must be set before showDialog, because onPrepareDialog reads it
                    // to choose and start the lookup.
                    pendingItem = item2;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            return true;
        }
        // An item id of -1 bypasses all handling and goes to the base class.
        return super.onContextItemSelected(item);
    }

}
