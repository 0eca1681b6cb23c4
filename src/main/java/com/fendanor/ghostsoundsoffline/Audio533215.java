/*
 * Drives a soundboard screen. It shows a playlist of tracks in a RecyclerView, binds to
 * SoundboardService for playback, and forwards play, pause, stop, next and previous requests to it
 * as started-service intents. The playlist is built directly from resource arrays or, when those
 * arrays are expandable, obtained from Audio533215_PlaylistManager. The manager is asked to load,
 * expand or save the list and answers through local broadcasts that PlaylistManagerReceiver
 * applies. A per-row context menu sets a track as ringtone, notification or alarm sound after a
 * write-settings and storage-permission flow, shares it, or drives downloads and cache state.
 * Track details are fetched by background tasks and shown in managed dialogs whose fields survive
 * recreation through the saved-instance Bundle, as does a pending permission request.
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
 * Listens to its own views, to row clicks and to row context-menu requests; refreshList passes
 * this activity to PlaylistAdapter three times for those roles. The list held in playlist is both
 * what the adapter displays and what is handed to the playback service.
 */
@SuppressWarnings({"WeakerAccess", "FieldCanBeLocal"})
public class Audio533215 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Both are created in onCreate. layoutManager also supplies the first fully visible row for
    // saveScrollIndex and restores it in refreshList.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // The list on screen. It stays null until onCreate builds it from resources or a
    // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies it. When onServiceConnected finds an
    // equivalent list in the service, this field is replaced by the service's own object.
    private Playlist playlist;
    // Filled from the binder in each connection's onServiceConnected. Many actions test these for
    // null and then fall back to a toast, or to starting AudioCacheService with an intent.
    private AudioService audioService;
    private AudioCacheService cacheService;
    // serviceBound turns true only once the player connection reports in, which is why onStart
    // also tracks serviceBindRequested.
    private boolean serviceBound, cacheServiceBound;
    // Registered with the local broadcast manager in onStart and set back to null in onStop; the
    // null checks in onStart keep each one from being registered twice.
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    // Inflated by onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
    // onSaveInstanceState reads its scroll offset.
    private View trackInfoView;
    // Vertical scroll of the track-info description. It is saved under TrackInfoScrollY and
    // reapplied by a posted scrollTo when the dialog is prepared, and it is reset to zero whenever
    // new info is shown.
    int trackInfoScrollY;
    // Text shown by the track-info dialog. Each value is saved and restored by key so the dialog
    // can be rebuilt after recreation; a null or empty value hides its section.
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    // Item whose details are being fetched. It is written to the Bundle as GettingTrackInfo, and
    // on restore its presence sets gettingTrackInfoPreviously in onCreate. It is cleared once a
    // result or a failure is handled.
    AudioItem pendingTrackInfoItem;
    // The running detail lookup, held so that the progress dialog's cancel listener and onDestroy
    // can cancel it.
    TrackInfoLoader trackInfoTask;
    // True while the info dialog should be visible; the dialog's OK button and cancel listener set
    // it back to false.
    boolean showingTrackInfo;
    // Uri of the last live stream whose metadata came back null or empty. isDifferentFromLast
    // compares against it so the same stream is not queried again. Being volatile, a write from
    // any thread is seen by other threads at once.
    volatile String lastBadHtml;
    // Cancelled and dropped in onStop.
    private CacheSyncTask cacheSyncTask;
    // Cleared when the cache service disconnects.
    private AudioCacheApi pendingPlaylistLoader;

    // refreshNeeded keeps the refresh menu item. progressWhenReady records that its progress view
    // should expand once the menu exists. playlistExpandable selects the manager-driven playlist
    // path. resumePlaybackPending asks for track 0 to start once both the service and the playlist
    // are ready. The first three are saved in the Bundle.
    private boolean refreshNeeded, progressWhenReady, playlistExpandable, resumePlaybackPending;
    // Set in onCreateOptionsMenu only when refreshNeeded is true. While it is null,
    // updateRefreshAction defers by setting progressWhenReady.
    private MenuItem refreshItem;
    // -1 means not chosen; onCreate then takes the StationNames default. The value names the
    // station in fallback share text.
    int themeIndex = -1;

    // Playback views. seekBar is set to null in onStop, and currentTimeView and trackTitleView are
    // looked up lazily by findViewById when first needed.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    // Last error or status text shown in the title view. It is saved under StatusText and shown
    // again by onCreate.
    private String statusText;

    private static boolean firstLaunch = true;
    private static final String LAST_PLAYLIST_STATION = "playlist_973757_856181_533215";
    // Used as the playlist name by both onCreate and expandPlaylist, so a list built either way
    // carries the same name.
    private static final String LAST_PLAYLIST_PATH = "Audio533215/" + LAST_PLAYLIST_STATION;
    // File the manager loads from and saves to. It is also given to createLoadIntent for the
    // download-then-play action.
    private static final String SAVED_PLAYLIST_FILENAME = "Audio533215_playlist.json";
    // Key in this activity's own preferences under which saveScrollIndex stores the first visible
    // row.
    private static final String SCROLL_POSITION_KEY = "listIndex";

    // Shared by all instances; isParentReachable queries it with the key material.
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    // Maximum playlist age passed to the manager: 1000 * 60 * 60 * 24 = 86,400,000 ms, which is
    // one day.
    private static final long PLAYLIST_RELOAD_INTERVAL = 1000 * 60 * 60 * 24;
    // These three request codes also encode the sound type: startSetSound and
    // onRequestPermissionsResult map 1 to a ringtone, 2 to a notification sound and 3 to an alarm
    // sound. Context-menu groups 1, 2 and 3 pass them in that order.
    private static final int REQUEST_PERMISSIONS_WRITE_SETTINGS = 1;
    private static final int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 2;
    private static final int REQUEST_PERMISSIONS_WRITE_ANDROID_SETTINGS = 3;
    // Request code for the system write-settings screen, matched in onActivityResult.
    private static final int REQUEST_WRITE_SETTINGS = 50;
    // Managed dialog ids, dispatched in onCreateDialog and onPrepareDialog.
    static final int DIALOG_TRACK_INFO = 2, DIALOG_GETTING_TRACK_INFO = 3;
    // Request code and track index of a set-sound request that is waiting for a permission; -1
    // means none. Both must be set for onActivityResult to resume the request. They are saved
    // under PendingRequestCode and PendingRequestType.
    private int pendingPermissionRequest = -1, pendingPermissionTrack = -1;

    // Refreshed from PodcastPreferences in each onStart.
    private PlayerType streamMode = PlayerType.STREAM;
    // One Toast is created on first use and then reused, so each setRepeatMode message replaces
    // the text of the same toast.
    private Toast toast = null;

    private int unsetPosition = -536870913, unsetPositionAlt = -536870913;
    // serviceBindRequested blocks a second bind while the first is in progress and is reset on
    // unbind. retainingInstance is set by onRetainCustomNonConfigurationInstance and cleared in
    // onPause. While it is true, onDestroy and onUserLeaveHint do not send the stop action.
    private boolean serviceBindRequested, retainingInstance;
    // Feature switches, all on here. They decide which context-menu rows are added and whether
    // choosing them does anything; shareActionEnabled also pins the share toolbar action.
    private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true,
            alarmMenuEnabled = true, shareMenuEnabled = true, shareActionEnabled = true;

    // Receives the playback service. On connect it reconciles the activity's playlist with the one
    // the service already holds, then starts any track requested through the launch intent.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; onStart tests it to decide whether to bind again.
            serviceBound = false;
        }
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            // The binder must be a ServiceBinder. The service is read from its serviceReference,
            // and a null result is caught by the check below.
            ServiceBinder b = (ServiceBinder) arg1;
            //noinspection unchecked
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;

            // Load the playlist if necessary
            if (playlist == null || audioService == null) {
                // With no playlist yet, as when an expandable list is still loading, the service
                // is left alone. PlaylistManagerReceiver later hands a loaded list over through
                // syncServicePlaylist.
                return;
            }

            // Three cases. If the service holds a non-empty list equivalent to this one, the
            // activity adopts the service's object so both share the current index and state. If
            // it holds a different non-empty list, that list is left untouched. If it holds
            // nothing, this activity's list is given to it.
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null && existingPlaylist.size() != 0) {
                if (playlist.isSamePlaylist(existingPlaylist)) {
                    // Use the playlist currently being played by service
                    playlist = existingPlaylist;

                    // The same player type value that onStart and onClick put under PLAYER_TYPE.
                    audioService.playerType = 1;

                    audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(existingPlaylist);
                    }

                }
            } else {
                // Set the preference playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoStart(false);
            }

            // autoPlayTrackIndex comes from the AutoPlayTrack launch extra. It is reset to -1
            // after use so that a later reconnect does not restart the track.
            if (autoPlayTrackIndex >= 0) {
                // Play track by index requested in the intent extra
                playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                resumePlaybackPending = false;
            } else if (resumePlaybackPending) {
                playTrack(0);
                resumePlaybackPending = false;
            }
        }
    };

    // Receives AudioCacheService. Until this runs, cacheService is null, and the context-menu
    // cache actions start the service by intent instead.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Losing the cache service also drops the pending playlist loader.
            cacheServiceBound = false;
            pendingPlaylistLoader = null;
        }
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            ServiceBinder b = (ServiceBinder) arg1;
            //noinspection unchecked
            cacheService = (AudioCacheService) b.serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio533215_cache.dat");
        }
    };

    // Title blinker
    private boolean titleBlinkVisible = false;
    // Each run toggles currentTimeView between visible and invisible. titleBlinkVisible flips
    // after it is applied, so starting from false the first run hides the time, the second shows
    // it, and so on.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // A Handler built with no arguments uses the Looper of the thread that creates it, which for
    // an activity is the main thread. The track-info callbacks post here before they touch
    // dialogs.
    private final Handler uiHandler = new Handler();
    // Rotation captured in onCreate. onPause compares the current rotation against it to tell a
    // rotation apart from leaving the screen.
    private int displayRotation = -1;
    // Track to start once both the service and the playlist exist; -1 means none.
    private int autoPlayTrackIndex = -1;

    // Copies the service's position into the seek bar and time label, then reposts itself one
    // second later while the service is playing. A position of -1 shows 0:00. Once playback stops,
    // or once seekBar becomes null after onStop, the chain ends at the next run.
    private Runnable progressUpdater = new Runnable () {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormat.format(progress));
                        }
                    } else {
                        seekBar.setProgress(progress);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // True only for a non-null string that differs from lastBadHtml. For example, after stream uri
    // u has failed, isDifferentFromLast(u) is false, so onPrepareDialog shows empty info at once
    // instead of querying u again. A null uri also gives false.
    private boolean isDifferentFromLast(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Sends the stop action if the service is still playing, unless the instance is being retained
    // across a configuration change. It then cancels any detail lookup and drops the service
    // reference before the superclass runs.
    @Override
    protected void onDestroy() {
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        }
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Dropped so that callbacks arriving after destruction find no service.
        audioService = null;
        super.onDestroy();
    }

    // Restores saved state, reads launch extras, and chooses where the playlist comes from: it is
    // built here from resource arrays, or requested from the manager when the arrays are
    // expandable. Views are looked up only after super.onCreate returns.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three receivers registered in onStart go through this local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533215_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // themeIndex starts at -1 in every new instance, so this picks the default station index
        // on each creation.
        if (themeIndex == -1) {
            themeIndex = StationNames.getDefaultIndex(this);
        }

        // Set when a detail lookup was in flight at the last save. It makes the playlist load
        // below pass a maximum age of 0.
        boolean gettingTrackInfoPreviously = false;
        // These keys must match onSaveInstanceState exactly, including the spelling LastBad7Html.
        // A key renamed on only one side silently reads null, false or the default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfoPreviously = true;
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
                showStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // The -1 defaults leave nothing pending when the keys are absent.
            pendingPermissionRequest = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingPermissionTrack = savedInstanceState.getInt("PendingRequestType", -1);
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start. After recreation the Bundle is present, so
        // AutoPlayTrack is not applied a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Nothing in onCreate asks for playback to resume.
        resumePlaybackPending = false;

        // If the manager is not busy, this instance decides the source itself. If it is busy, only
        // the refresh state is set here, and the list arrives later through the manager's
        // broadcast.
        if (!Audio533215_PlaylistManager.isLoading(this)) {
            // isExpandable inspects the track type and file arrays. The result picks the manager
            // path or the direct build below, and it is saved so that a recreation during loading
            // keeps it.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533215_track_types,
                    R.array.Audio533215_track_files);
            if (playlistExpandable) {
                // Load the saved expanded playlist; the manager reports when it has to be expanded again
                refreshNeeded = true;
                // Passes 0 as the maximum age when a detail lookup or the info dialog was active
                // before recreation, otherwise one day. The receiver registered in onStart takes
                // the manager's reply.
                loadPlaylistIfStale(gettingTrackInfoPreviously || showingTrackInfo ? 0 :
                                    PLAYLIST_RELOAD_INTERVAL);
            } else {
                // Build the playlist from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The fixed id lets isSamePlaylist recognise this list across recreations and when
                // it is already held by the service.
                builder.name = LAST_PLAYLIST_PATH;
                // Rows come from four parallel resource arrays: files, titles, descriptions and
                // types.
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio533215_track_files,
                        R.array.Audio533215_track_titles,
                        R.array.Audio533215_track_descriptions,
                        R.array.Audio533215_track_types);
                // Repeat mode comes from the stored preference and shuffle mode from
                // getShuffleMode.
                tracksBuilder.type = Playlist.PlaylistType.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                // Attaches the adapter and restores the saved scroll row. If the service is
                // already bound, it also starts any requested track.
                refreshList();
            }
        } else {
            // On a fresh start there is no restored flag, so it is computed here. refreshNeeded
            // follows it so the refresh item stays for expandable lists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio533215_track_types,
                        R.array.Audio533215_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Expanding playlist now, show progress
            if (Audio533215_PlaylistManager.isExpanding(this)) {
                // If the menu is not built yet, this only sets progressWhenReady, and
                // onCreateOptionsMenu expands the progress view later.
                updateRefreshAction();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Baseline for the rotation check in onPause.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Inflates the soundboard menu. Share stays as a toolbar action when enabled, and refresh
    // stays only for lists that need it. A progress request deferred by updateRefreshAction is
    // replayed now that refreshItem exists.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // progressWhenReady was set while the menu did not exist yet.
            if (progressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Ticks the repeat submenu entry for the stored mode: ONE_TRACK maps to single, ALL_TRACKS to
    // all, and anything else to off.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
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
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Handles toolbar actions. Items not handled here, including both shuffle entries, fall
    // through to the superclass.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String stationName = "";
                // Share text, in priority order: what the active service reports, then the current
                // row of this playlist, then a generic line naming the station. For example, an
                // active service with now-playing text Tune and a remote current item at uri u
                // gives the listening_to text for Tune, a space, then u.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track string is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        stationName = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        // Only remote items add their uri to the text.
                        boolean hasSongTitle = nowPlayingItem.isRemote();
                        if (hasSongTitle) {
                            if (stationName.length() > 0) {
                                stationName += " ";
                            }
                            stationName += nowPlayingItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    stationName = describeTrack(trackItem);
                }

                // The fallback names the station chosen by themeIndex.
                if (stationName.length() == 0) {
                    stationName = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, stationName);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Repeat entries need a playlist; without one they are left to the superclass. No
            // toast is shown from the menu, because the message passed is null.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // handled stays false, so the superclass receives these items.
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            // The visible row is saved first so that refreshList can scroll back to it once the
            // expanded playlist arrives.
            case R.id.refresh:
                saveScrollIndex();
                expandPlaylist();
                soundboardEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected((item))) {
                handled = true;
            }
        }

        return handled;
    }

    // Return from the system write-settings screen. Permission is re-checked with canWriteSettings
    // rather than read from resultCode. If it is now granted, the stored set-sound request
    // resumes; otherwise the request is dropped.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    startSetSound(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Stops playback when the screen is left, but not when the device is only rotating, then saves
    // the list position. retainingInstance is cleared here and set again by
    // onRetainCustomNonConfigurationInstance when the framework keeps state across a configuration
    // change.
    @Override
    protected void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // An equal rotation means the pause did not come from turning the device. For
                // example, if onCreate saw ROTATION_0, a pause in ROTATION_0 stops playback, while
                // a pause that sees ROTATION_90 does not.
                if (displayRotation == rotation) {
                    // Stop playback when user leaves the app, not on
                    // device rotation
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
        }

        saveScrollIndex();
        retainingInstance = false;
    }

    // Called during a configuration change. The flag tells onDestroy and onUserLeaveHint to keep
    // playing.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Called when the user chooses to leave, for example by pressing Home. Playback stops unless
    // the instance is being retained.
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
        }
    }

    // Routes the player buttons. Play gives the service this playlist and starts its current
    // index, and pause and stop go straight to the service. Previous and next go to the service
    // only when it holds this playlist; otherwise they move the local index and repaint. Repeat
    // cycles through the modes with a toast.
    @Override
    public void onClick(View v) {
        if (v != null) {
            int vId = v.getId();

            if (vId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent i = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Index sent to the service: the playlist's current index, or 0 when there is
                    // no playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX",
                            trackIndex);
                    i.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
                    startService(i);
                    soundboardEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            } else if (vId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                return;
            } else if (vId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                return;
            } else if (vId == R.id.prev) {
                // When another list owns the service, only the on-screen selection moves.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (vId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (vId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
                return;
            } else if (vId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step stores the mode
                // and shows its message.
                int toastId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastId = R.string.repeating_current_song;
                        setRepeatMode(repeatMode, getString(toastId));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastId = R.string.repeating_all_songs;
                        setRepeatMode(repeatMode, getString(toastId));
                        return;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastId = R.string.repeat_is_off;
                        setRepeatMode(repeatMode, getString(toastId));
                        return;
                }
            }
        }
    }

    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other row is
    // played.
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        soundboardEventName();
        getActivityTitleForAnalytics();
    }

    // Builds the row menu. Each entry's group id names the action (1 ringtone, 2 notification, 3
    // alarm, 4 share), and its item id is the row position, which onContextItemSelected reads
    // back.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that report a phone type.
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(1,
                        position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2,
                        position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3,
                        position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4,
                        position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // Dispatches row-menu choices by group id, with the item id carrying the track position. Cases
    // that break out still return true at the end, even when their feature is off or there is no
    // playlist. The default case and an id of -1 go to the superclass.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // With write-settings access, the set-sound flow starts now. Otherwise the user is
            // sent to the system screen first, and onActivityResult resumes with the same request
            // code and row.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(REQUEST_PERMISSIONS_WRITE_SETTINGS, pos);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSIONS_WRITE_SETTINGS, pos);
                    }
                    return true;
                }
                break;
            }
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE, pos);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE, pos);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(REQUEST_PERMISSIONS_WRITE_ANDROID_SETTINGS, pos);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSIONS_WRITE_ANDROID_SETTINGS, pos);
                    }
                    return true;
                }
                break;
            // Shares the text from describeTrack, or a line naming the station if that text is
            // empty. A failure shows a toast and falls through to return true.
            case 4: {
                Intent shareIntent = null;
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String trackInfo = describeTrack(audioItem);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to,
                                        StationNames.getName(this, themeIndex));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            // Remembers the row and shows the progress dialog; onPrepareDialog then starts the
            // lookup for pendingTrackInfoItem.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        Audio533215.this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            // Download then play, for a downloadable, non-live item. It builds a play intent for
            // AudioService carrying the row index, player type, playlist id, manager prefix and
            // title, plus a PendingIntent that loads the saved playlist file. The wrapped play
            // intent is then passed along with the download request.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // PendingIntent matching ignores extras. A request code equal to an
                        // earlier one could therefore return an existing PendingIntent that still
                        // carries older extras, so each one takes a code from IdGenerator.next().
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.fendanor.ghostsoundsoffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio533215_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio533215_PlaylistManager.createLoadIntent(this,
                                SAVED_PLAYLIST_FILENAME);
                        playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With no PendingIntent, the user is told and no download starts.
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise AudioCacheService is
                        // started with a DOWNLOAD intent carrying the uri, AUTOPLAY set to true,
                        // and the play intent.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, pendingPlay);
                        } else {
                            Intent intent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY", true);
                            intent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(intent);
                        }
                        soundboardEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            // Both groups play the row.
            case 14:
            case 15:
                playTrack(pos);
                soundboardEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause here, and stop in group 17, act only when the service holds this playlist and
            // the row is its current track. Otherwise they break out and still report the item as
            // handled.
            case 16: {
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) 
                {
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(i);
                    return true;
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) 
                {
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                    return true;
                }
                break;
            }
            // Restarts the row from zero. For the service's current track it seeks to 0 and also
            // clears the cached progress. For any other row it only clears the cached progress,
            // which needs a bound cache service. The list repaints when anything changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isAudioServicePlaylist && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(pos), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(pos), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Queues a download for a downloadable, non-live item, either directly or through a
            // DOWNLOAD intent with AUTOPLAY set to false.
            case 12: {
                if (playlist != null) {
                    int trackIndex = pos;
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // none is bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // Builds share text for one item, wrapped in the listening_to string. A titled item gets a
    // parenthesised list of its non-empty album, artist and year, and a remote item then adds its
    // uri. For example, title Song, no album, artist Band and year 1999 give Song (Band, 1999). An
    // untitled item uses its uri alone, and a null item formats an empty string.
    private String describeTrack(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() == 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            } else {
                trackTitle = title;
                boolean hasAlbumInfo = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasArtistInfo = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasYearInfo = audioItem.year != null && audioItem.year.length() > 0;
                if (hasAlbumInfo || hasArtistInfo || hasYearInfo) {
                    trackTitle += " (";
                    if (hasAlbumInfo) {
                        trackTitle += audioItem.album;
                        if (hasArtistInfo) {
                            trackTitle += ", " + audioItem.artist;
                        }
                        if (hasYearInfo) {
                            trackTitle += ", " + audioItem.year;
                        }
                    } else if (hasArtistInfo) {
                        trackTitle += audioItem.artist;
                        if (hasYearInfo) {
                            trackTitle += ", " + audioItem.year;
                        }
                    } else if (hasYearInfo) {
                        trackTitle += audioItem.year;
                    }
                    trackTitle += ")";
                }
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    // Stores the request, then checks for WRITE_EXTERNAL_STORAGE. If that is missing, it asks for
    // it, showing a rationale dialog first when the platform says one is needed;
    // onRequestPermissionsResult finishes the job, using the request code as the sound type. If it
    // is granted, the code is mapped to a RingtoneManager type, the sound is set, and the pending
    // request is cleared.
    private void startSetSound(final int permissionRequestId, int trackIndex) {
        pendingPermissionRequest = permissionRequestId;
        pendingPermissionTrack = trackIndex;
        int permissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio533215.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // Uses the stored pendingPermissionRequest, which equals
                                    // permissionRequestId unless another request replaced it while
                                    // the dialog was open.
                                    ActivityCompat.requestPermissions(Audio533215.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;
                                default:
                                    // Cancel or dismissal abandons the request.
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestId);
            }
        } else {
            int ringtoneType;
            // 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other code
            // sets nothing but still clears the request.
            switch (permissionRequestId) {
                case REQUEST_PERMISSIONS_WRITE_SETTINGS:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setSoundFromItem(trackIndex, ringtoneType);
                    break;
                case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setSoundFromItem(trackIndex, ringtoneType);
                    break;
                case REQUEST_PERMISSIONS_WRITE_ANDROID_SETTINGS:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setSoundFromItem(trackIndex, ringtoneType);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    // Checks, in order: external storage is mounted, a playlist exists, the row is valid, the item
    // is not a live stream, and, for ringtones, the device reports a phone type. Each failure
    // shows its own toast. If all pass, it starts SetRingtoneService with the item, the playlist
    // folder and the sound type.
    private void setSoundFromItem(int trackIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        String typeName;
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                // An invalid index leaves audioItem null, which ends at the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    boolean isLiveStream = audioItem.type.isLiveStream();
                    if (isLiveStream) {
                        typeName = soundTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean isPhone = isPhoneDevice();
                    if (!isPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.AUDIO_ITEM", audioItem
                    );
                    intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder
                    );
                    intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType
                    );
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            typeName = soundTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Name of a sound type for messages. Only the three RingtoneManager types that startSetSound
    // produces are accepted; any other value throws IllegalArgumentException.
    private String soundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    // Applies the mode to the service and to the local playlist, stores it, and optionally shows a
    // toast. The mode is stored by enum name under REPEAT_MODE, which getRepeatMode converts back
    // with valueOf. commit writes synchronously before the toast appears.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences(
                "com.fendanor.ghostsoundsoffline.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // A null or empty message, such as the options menu passes, shows nothing.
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

    // OK and Cancel share one click listener, which tells them apart by its which argument.
    // Dismissing with back or an outside touch goes to cancelListener instead.
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    // Records the request and asks the user to open the system write-settings screen for this
    // package. On OK, the result comes back to onActivityResult under REQUEST_WRITE_SETTINGS; on
    // cancel, the request is dropped.
    private void requestWriteSettings(final int callCode, int trackIndex) {
        pendingPermissionRequest = callCode;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fendanor.ghostsoundsoffline"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    // Resumes a set-sound request after the storage permission dialog. Only one permission is
    // requested, so grantResults[0] holds its answer, and an empty array, as after an interrupted
    // request, counts as denied. The pending request is cleared afterwards in every case.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_WRITE_SETTINGS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    // Uses the stored row, which survives recreation through the Bundle.
                    setSoundFromItem(pendingPermissionTrack, ringtoneType);
                }
                break;
            }
            case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setSoundFromItem(pendingPermissionTrack, ringtoneType);
                }
                break;
            }
            case REQUEST_PERMISSIONS_WRITE_ANDROID_SETTINGS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = RingtoneManager.TYPE_ALARM;
                    setSoundFromItem(pendingPermissionTrack, ringtoneType);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    // Settings.System.canWrite is checked from API 23 (M) onwards.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;    // Permission is granted by default
        }
    }


    // Called each time a managed dialog is shown. For the info dialog it fills each section from
    // the trackInfo fields. For the progress dialog it starts the lookup, so every
    // showDialog(DIALOG_GETTING_TRACK_INFO) begins a new one.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Without the inflated view or the showing flag, there is nothing to fill.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title is replaced by the track_has_no_title text.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream status, description) has a heading, a
                // divider and a text view. All three are shown for a non-empty value and set to
                // GONE otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the saved offset is applied after the new text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams go to LiveStreamInfoTask, unless their uri is the last one that failed,
            // in which case empty info is shown at once. Other items use AssetInfoTask for bundled
            // assets, or AudioTask for everything else.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                boolean isLiveStream = audioItem.type.isLiveStream();
                if (isLiveStream) {
                    if (isDifferentFromLast(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        ResultListenerHolder.ResultListener trackInfoListener =
                                new ResultListenerHolder.ResultListener() {
                                    @Override
                                    public void onResult(TrackMetadata metadata) {
                                        // The comparison with TrackMetadata.empty() is by
                                        // reference. A null or empty result marks the uri as bad
                                        // so it is not queried again.
                                        if (metadata == null || metadata == TrackMetadata.empty()) {
                                            lastBadHtml = audioItem.uri;
                                        }
                                        showTrackInfo(audioItem, metadata);
                                    }
                                };
                        // Kept in trackInfoTask so that the progress dialog can cancel it.
                        LiveStreamInfoTask task = new LiveStreamInfoTask(trackInfoListener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    // The callback does no dialog work itself; it copies the fields into finals
                    // and posts the dialog update to uiHandler.
                    TrackInfoCallback trackInfoListener =
                            new TrackInfoCallback() {
                                @Override
                                public void onTrackInfo(final TrackInfo info) {
                                    final String title = info != null ? info.title : null;
                                    final String album = info != null ? info.album : null;
                                    final String artist = info != null ? info.artist : null;
                                    final String year = info != null ? info.year : null;
                                    // Cleared before the post, so a cancel during the gap finds no
                                    // task.
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;

                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // removeDialog discards the progress dialog
                                                // entirely, so the next showDialog rebuilds it
                                                // through onCreateDialog. A missing title falls back
                                                // to the item's own title, and the stream-status
                                                // section is emptied.
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                trackInfoTitle = title != null && title.length() > 0 ?
                                                        title : audioItem.title;
                                                trackInfoAlbum = album;
                                                trackInfoArtist = artist;
                                                trackInfoYear = year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = audioItem.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                Audio533215.this.showDialog(DIALOG_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            };

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = task;
                        try {
                            String trackPath = audioItem.uri;
                            // Assets are opened under the playlist folder when one is set. For
                            // example, folder sounds with uri a.mp3 opens sounds/a.mp3, while an
                            // empty or null folder opens a.mp3.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                trackPath = playlist.folder + "/" + trackPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackPath);
                            task.execute(afd);
                        } catch (IOException e) {
                            // A missing asset still closes the progress dialog and shows the
                            // item's own details.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(audioItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        AudioTask task = new AudioTask(trackInfoListener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to look up, as after a restore without one, the progress dialog is
                // simply removed.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    // Creates the two managed dialogs; other ids go to the superclass.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Kept in a field because both onPrepareDialog and onSaveInstanceState reach into
                // this view.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                builder.setTitle(R.string.track_info_dialog_title)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {showingTrackInfo = false;
                           }
                       })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dialog) {
                                   showingTrackInfo = false;
                               }
                       });
                return builder.create();


            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog; if no task is running,
                // nothing else happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    // Shows live-stream metadata in the info dialog. The work is posted to uiHandler, where it
    // builds the title and a status block from the metadata and clears the artist, album and year
    // sections.
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        if (trackInfoTask != null) {
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    String desc = "";

                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        // Adds the current song under the item title, separated by a blank line.
                        // For example, title Radio and song Tune give Radio, two line separators,
                        // then Tune. An empty song title leaves just Radio.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                audioItem.title + lineSep + lineSep + metadata.getSongTitle() : audioItem.title;

                        // Status block with one fact per line: online when status is non-zero and
                        // offline otherwise, then current and unique listeners, peak listeners,
                        // maximum listeners, and bitrate. It fills the stream-status section.
                        desc = getString(metadata.status != 0 ? R.string.metadata_status_online
                                                          : R.string.metadata_status_offline) +
                                lineSep +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                lineSep +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineSep +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineSep +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        // Without usable metadata, only the item's title and description are
                        // shown.
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = desc;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio533215.this.showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLast(audioItem.uri);
                }
            });
        }
    }

    /**
     * Forget the track info lookup and the item it was for
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Put the track info fields into the track info view, if it exists
     */
    void updateTrackViews() {
        setTrackInfoTexts(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    /**
     * Make the track info dialog start at its top
     */
    void prepareTrackDialog() {
        trackInfoScrollY = 0;
    }

    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533215_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    // Lower-cases the type name and appends _event, giving soundboard_event.
    private static String soundboardEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentResolver.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same layout that onCreate uses.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Saves everything onCreate reads back, under the same keys. The pending lookup item is
    // written only when present. The scroll offset is read from the live view only while the info
    // dialog is showing; otherwise it is left out, and onCreate reads 0.
    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        if (pendingTrackInfoItem != null) {
            b.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        b.putString("LastBad7Html", lastBadHtml);
        b.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                b.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        b.putString("TrackInfoTitle", trackInfoTitle);
        b.putString("TrackInfoAlbum", trackInfoAlbum);
        b.putString("TrackInfoArtist", trackInfoArtist);
        b.putString("TrackInfoYear", trackInfoYear);
        b.putString("TrackInfoShoutcast", trackInfoShoutcast);
        b.putString("TrackInfoDescription", trackInfoDescription);
        b.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        b.putBoolean("NeedRefreshAction", refreshNeeded);
        b.putBoolean("PlaylistIsExpandable", playlistExpandable);
        b.putString("StatusText", statusText);
        b.putInt("PendingRequestCode", pendingPermissionRequest);
        b.putInt("PendingRequestType", pendingPermissionTrack);
    }

    // Checks only expandable lists. The receivers were unregistered while the activity was
    // stopped, so the manager's stored status is read instead. SAVED requests a load with the
    // one-day age limit, EXPANDED starts a new expansion, and any other status does nothing.
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus expandStatus = Audio533215_PlaylistManager.readStatus(this);
            if (expandStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(PLAYLIST_RELOAD_INTERVAL);
            } else if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
        }
    }

    // Reads the player type, binds to SoundboardService, and registers the three receivers with
    // the local broadcast manager; onStop undoes each of these.
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the soundboard service
        if (!serviceBound && !serviceBindRequested) {
            // Marked before binding because serviceBound turns true only once onServiceConnected
            // runs.
            serviceBindRequested = true;
            Intent i = new Intent(
                    "com.fendanor.ghostsoundsoffline.soundboard.action.START", null,
                    this, SoundboardService.class);
            i.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(i, playerConnection,
                    BIND_AUTO_CREATE);
        }

        // Service receiver will listen for events
        if (audioServiceReceiver == null) {
            // Playback events: state, now-playing text, position, track and error.
            IntentFilter filter = new IntentFilter(
                    "com.fendanor.ghostsoundsoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.fendanor.ghostsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fendanor.ghostsoundsoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.fendanor.ghostsoundsoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.fendanor.ghostsoundsoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Result actions of SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fendanor.ghostsoundsoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fendanor.ghostsoundsoffline.Audio533215.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fendanor.ghostsoundsoffline.Audio533215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fendanor.ghostsoundsoffline.Audio533215.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fendanor.ghostsoundsoffline.Audio533215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fendanor.ghostsoundsoffline.Audio533215.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    // Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
    // unbinds, unregisters the receivers, drops cached views, and collapses the refresh progress.
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio533215_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from service
        if (serviceBound) {
            // Both flags are reset so that the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped views are looked up again when next needed.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour, so the previous colour is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    // True when the service is present and its playlist isSamePlaylist this one.
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // A missing TelephonyManager counts as a phone; otherwise any phone type other than
    // PHONE_TYPE_NONE does.
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // False without a cache service or a file name. Otherwise it checks that the path the service
    // gives for that name exists on disk.
    private boolean isCacheFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list, nothing happens. If the service holds no list,
        // newPlaylist is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // The cast to Object means matches compares against the activity's current
                // playlist, not newPlaylist. Callers have usually just set playlist to
                // newPlaylist, so this branch runs only when the service holds a different object.
                // It then hands over the current track only if that list isSamePlaylist the new one.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index if it still points at the item the service is
                    // playing. Otherwise it finds that item in the new list, first by indexOf and
                    // then by its uri. For example, if the service plays x.mp3 and the new list
                    // holds it at index 5, index 5 is chosen.
                    int originalIndex = audioServicePlaylist.getCurrentIndex();
                    if (originalIndex == -1 ||
                        !AudioItem.areSame(audioServicePlaylist.getItem(originalIndex),
                                       audioService.getCurrentItem()))
                    {
                        // Try finding correct track index
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            originalIndex = newPlaylist.indexOf(current);
                            if (originalIndex == -1) {
                                originalIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            originalIndex = -1;
                        }
                    }
                    // A result of -1, or one out of range, leaves the new list's index as it was.
                    if (newPlaylist.isValidIndex(originalIndex)) {
                        newPlaylist.setCurrentIndex(originalIndex);
                    }
                }
                // The playback state is copied whenever the service had a list, even when the
                // index was not carried over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    // Reconciles each playlist row's cache entry with the files on disk and with what the service
    // is playing, off the main thread, then repaints the list if anything changed. owner must be
    // set before execute, because doInBackground reads all of its state through it. onStop cancels
    // the task, and each loop checks isCancelled between rows.
    final class CacheSyncTask extends AsyncTask {
      Audio533215 owner;

      @Override
      protected final Object doInBackground(Object[] params) {
        Playlist ownerPlaylist = owner.playlist;
        boolean changed = false;

        if (ownerPlaylist != null && owner.cacheService != null) {
          // enableCaching decides whether cached files count as present, and enableQueuing decides
          // whether QUEUED items are sent for download.
          boolean enableCaching = NetworkState.isStorageAvailable();
          boolean enableQueuing = NetworkState.isDownloadAllowed();

          if (owner.audioService != null) {
            // Rows are compared with the service's current item only when the service holds this
            // playlist; otherwise AudioItem.empty() is the comparison target.
            boolean isAudioServicePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
            AudioItem afterCurrentItem = isAudioServicePlaylist ? owner.audioService.getCurrentItem() :
                                                                  AudioItem.empty();
            int itemCount = owner.playlist.size();
            changed = false;
            for (int i = 0; i < itemCount && isCancelled() == false; ++i) {
              AudioItem item = owner.playlist.getItem(i);
              if (item != null) {
                String uri = item.uri;
                boolean isCurrentItem = item.isSameAs(afterCurrentItem);
                // A pinned entry loses its pin when caching is off or its file is gone. An
                // unpinned DOWNLOADED entry is pinned if its file is present, and reset to NONE
                // otherwise.
                if (owner.cacheService.hasEntry(uri)) {
                  CacheItem cacheItem = owner.cacheService.getItem(uri);
                  if (cacheItem.pinned) {
                    if (!(enableCaching && owner.isCacheFilePresent(cacheItem.fileName))) {
                      owner.cacheService.setItemPinned(uri, false);
                      changed = true;
                    }
                  } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if (enableCaching && owner.isCacheFilePresent(cacheItem.fileName)) {
                      owner.cacheService.setItemPinned(uri, true);
                    } else {
                      owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }

                  CacheItem.CacheState audioState = cacheItem.state;

                  // Queued items are sent for download when allowed, except live streams and items
                  // that are not downloadable. A PLAYING or STREAMING mark on any row other than
                  // the service's current track becomes STOPPED.
                  if (enableQueuing && audioState == CacheItem.CacheState.QUEUED) {
                    // Live streams are never downloaded
                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                      owner.cacheService.queueDownload(item.uri);
                    }
                  } else if ((audioState == CacheItem.CacheState.PLAYING ||
                              audioState == CacheItem.CacheState.STREAMING) &&
                             (!isAudioServicePlaylist || !isCurrentItem)) {
                    owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }

                // The service's current row mirrors the service: STREAMING or PLAYING while
                // playing, PAUSED while paused, and unchanged otherwise.
                if (isAudioServicePlaylist && isCurrentItem) {
                  // Make sure the audio item state matches AudioService state exactly
                  if (owner.audioService.isPlaying()) {
                    owner.cacheService.setItemState(uri,
                            owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                                     CacheItem.CacheState.PLAYING);
                    changed = true;
                  } else if (owner.audioService.isPaused()) {
                    owner.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                    changed = true;
                  }
                }
              }
            }
          } else {
            // Only update items that previously had files
            int itemCount = owner.playlist.size();
            // Without the service, only the pin and downloaded-file reconciliation runs; rows that
            // need no change are skipped with continue.
            changed = false;
            for (int i = 0; i < itemCount && isCancelled() == false; ++i) {
              AudioItem item = owner.playlist.getItem(i);
              if (item != null) {
                String uri = item.uri;
                if (owner.cacheService.hasEntry(uri)) {
                  CacheItem item2 = owner.cacheService.getItem(uri);
                  if (item2.pinned) {
                    if (enableCaching && owner.isCacheFilePresent(item2.fileName)) {
                      continue;
                    }
                    owner.cacheService.setItemPinned(uri, false);
                  } else {
                    if (item2.state != CacheItem.CacheState.DOWNLOADED) {
                      continue;
                    }
                    if (enableCaching && owner.isCacheFilePresent(item2.fileName)) {
                      owner.cacheService.setItemPinned(uri, true);
                    } else {
                      owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                    }
                  }
                  changed = true;
                }
              }
            }
          }
        } else {
          if (owner.playlist != null) {
            AudioCacheService audioCacheService = owner.cacheService;
          }
        }

        return new Boolean(changed);
     }

     @Override
     protected final void onCancelled() {
     }

     /**
      * Runs on the main thread. It repaints only when the task was not cancelled and reported a
      * change.
      */
     @Override
     protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        if (!isCancelled() && changed && owner.recyclerView != null) {
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
     }
    }

    // Applies playlist manager results. LOADED and EXPANDED install the manager's last playlist
    // with the stored repeat and shuffle modes, sync it with the service, and refresh the list.
    // NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING collapses the refresh
    // progress.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fendanor.ghostsoundsoffline.Audio533215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasAudioServicePlaylist = false;

                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // Computed before playlist is replaced. It is true when the service has no
                    // list, or one matching the outgoing list, and in that case the service is
                    // given the new list below.
                    wasAudioServicePlaylist = audioServicePlaylist == null ||
                                              audioServicePlaylist.isSamePlaylist(playlist);
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio533215_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure playlist matches and has same source as audio service playlist
                    syncServicePlaylist(playlist);

                    refreshList();

                    // A loaded list is saved back at once. The expanded path below sends no save,
                    // because expandPlaylist already set SAVE_AFTER_EXPANDING for that run.
                    savePlaylist();

                    if (wasAudioServicePlaylist) {
                        // audioService is non-null here, since the flag can only be true after the
                        // null check above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.fendanor.ghostsoundsoffline.Audio533215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fendanor.ghostsoundsoffline.Audio533215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasAudioServicePlaylist = false;

                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    wasAudioServicePlaylist = audioServicePlaylist == null ||
                                              audioServicePlaylist.isSamePlaylist(playlist);
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio533215_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure playlist matches and has same source as audio service playlist
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (wasAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Expansion has finished, so the refresh progress is collapsed.
                hideRefreshAction();
            } else if ("com.fendanor.ghostsoundsoffline.Audio533215.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fendanor.ghostsoundsoffline.Audio533215.PlaylistManager.broadcast.ERROR".equals(action)) {
                String serviceStatus = intent.getStringExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.STATUS");
                if (serviceStatus != null) {
                    // valueOf throws IllegalArgumentException for any status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(serviceStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    // Updates the player views from service broadcasts.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Events from the service are dropped unless the service is bound and its playlist
            // isSamePlaylist this activity's. A second activity sharing the service will not
            // repaint for tracks it does not own.
            if (!isPlayingThisPlaylist()) {
                // Ignore events for other playlists
                return;
            }

            if ("com.fendanor.ghostsoundsoffline.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.STATE");
                intent.getIntExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 0);
                // A state change repaints every row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fendanor.ghostsoundsoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped once onStop has dropped seekBar.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.fendanor.ghostsoundsoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormat.format(seekPos));
                    }
                }
            } else if ("com.fendanor.ghostsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.fendanor.ghostsoundsoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fendanor.ghostsoundsoffline.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.ERROR_MESSAGE");
                if (error != null) {
                    // Errors are shown in the track title view and kept in statusText for the
                    // Bundle.
                    showStatusText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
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

    // Starts the manager's LOAD action for the saved playlist file, with maxAgeMillis as the
    // MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED reply, and NOT_LOADED leads to expandPlaylist.
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.fendanor.ghostsoundsoffline.Audio533215.PlaylistManager.action.LOAD",
                null, this, Audio533215_PlaylistManager.class);
        playlistIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME",
                SAVED_PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistIntent);
    }

    // Asks the manager to expand the list from the four resource arrays, with SAVE_AFTER_EXPANDING
    // set to true, then shows the refresh progress. Before that, an empty playlist carrying this
    // screen's name, modes and owner class is set as the manager's last playlist through the
    // static setLastPlaylist.
    private void expandPlaylist() {
        // Started with the application context rather than the activity.
        Intent playlistIntent = new Intent("com.fendanor.ghostsoundsoffline.Audio533215.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio533215_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = LAST_PLAYLIST_PATH;
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio533215_PlaylistManager.setLastPlaylist(builder.build());
        playlistIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio533215_track_files);
        playlistIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio533215_track_titles);
        playlistIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio533215_track_descriptions);
        playlistIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio533215_track_types);
        playlistIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME",
                SAVED_PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(playlistIntent);

        updateRefreshAction();
    }

    // Hands the current playlist to the manager through setLastPlaylist, then starts its SAVE
    // action for the playlist file. Without a playlist, nothing is saved.
    private void savePlaylist() {
        if (playlist == null) {
            return;
        }
        Intent playlistIntent = new Intent("com.fendanor.ghostsoundsoffline.Audio533215.PlaylistManager.action.SAVE",
                null, this, Audio533215_PlaylistManager.class);
        playlistIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME",
                SAVED_PLAYLIST_FILENAME);
        Audio533215_PlaylistManager.setLastPlaylist(playlist);
        startService(playlistIntent);
    }

    // Binds the playlist to the list view, restores the saved scroll row, then starts a requested
    // track if the service is ready. The adapter is created once, with this activity as all three
    // listeners, and later calls only swap its playlist.
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio533215);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int scrollPosition = 0;
            scrollPosition = preferences.getInt(SCROLL_POSITION_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        // Auto-play starts only when the service is stopped, or paused on some other playlist, so
        // a paused track of this list is not restarted. Without the service nothing happens here,
        // and autoPlayTrackIndex waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // Play track by index requested in the intent extra
                boolean sameAsAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                if (isStopped || (audioService.isPaused() && !sameAsAudioService)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Returning here leaves resumePlaybackPending untouched.
                if (!resumePlaybackPending) {
                    return;
                }
                boolean sameAsAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                if (isStopped || (audioService.isPaused() && !sameAsAudioService)) {
                    playTrack(0);
                }
            }
            resumePlaybackPending = false;
        }
    }

    // Stores the first fully visible row in this activity's preferences. NO_POSITION, as for an
    // empty list, is stored as 0.
    private void saveScrollIndex() {
        if (layoutManager != null) {
            int scrollPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(SCROLL_POSITION_KEY, scrollPosition);
                    editor.commit();
                }
            }
        }
    }

    // Remembers the text for onSaveInstanceState and shows it in the track title view, which is
    // looked up once and cached.
    private void showStatusText(final String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    // Selects the row in the playlist. If the adapter has an item at that row and the service is
    // present, it hands the playlist to the service and sends the play action with the index. If
    // no binding is active yet, it binds using the same intent.
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoStart(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            i.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", trackIndex);
            startService(i);
            // Forces a fresh lookup of the title view the next time it is needed.
            trackTitleView = null;

            // Bind to service
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, playerConnection,
                            BIND_AUTO_CREATE);
            }
        }
    }

    // Reads the stored mode name, defaulting to OFF. valueOf throws IllegalArgumentException for
    // an unknown name. The fallbacks below apply only if getSharedPreferences returns null.
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(
                                        "com.fendanor.ghostsoundsoffline.SoundBoardActivity",
                                        Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                         preferences.getString("REPEAT_MODE",
                         Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    // Returns SEQUENTIAL: the local starts non-null, so the fallback block never runs.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    // Expands the refresh action's progress view now if the menu exists. Otherwise it sets
    // progressWhenReady so that onCreateOptionsMenu does it later.
    private void updateRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    // Collapses the progress view and cancels any deferred expansion.
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }
}
