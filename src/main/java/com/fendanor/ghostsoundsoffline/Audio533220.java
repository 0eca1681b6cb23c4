/*
 * Shows a soundboard's tracks in a RecyclerView, plays them through a bound AudioService,
 * downloads or deletes them through AudioCacheService, and assigns them as ringtone, notification
 * or alarm sound through SetRingtoneService. The playlist comes either from resource arrays or,
 * when expandable, from Audio533220_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver turns into the playlist field, the adapter and the service's playlist.
 * onStart binds the service and registers the local receivers, and onStop undoes both. Sound
 * assignment carries the chosen action and track in pendingPermissionType and
 * pendingPermissionTrack across settings and storage-permission steps. Track info uses dialog 3
 * for progress and dialog 2 for the result.
 */
package com.fendanor.ghostsoundsoffline;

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

public class Audio533220 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set from Playlist.isExpandable in onCreate and kept in the saved state; while true, onStop
     * saves the playlist and onRestart reloads or re-expands it instead of relying on a list built
     * from resources.
     */
    private boolean playlistExpandable;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause, so during a
     * configuration change onDestroy sees it set and leaves playback running; onUserLeaveHint
     * checks it the same way.
     */
    private boolean configChanging;
    /**
     * When true, the next refreshAdapter or service connection starts track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean resumeFromStart;

    /**
     * Shows one row per playlist item; refreshAdapter creates its adapter lazily, and playTrack
     * and the receivers reach the adapter through it, so it must be set before any of them runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item found in the inflated menu, or null when the menu has none;
     * showRefreshAction and hideRefreshAction expand and collapse its action view to show
     * expansion progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made while refreshMenuItem was null;
     * onCreateOptionsMenu replays it once the item exists, and it survives recreation in the saved
     * state.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable, so the user can start a new expansion.
     */
    private boolean refreshPending;

    /**
     * True while the track info dialog should show its fields; onPrepareDialog fills dialog 2 only
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * The playlist the list shows and the one handed to the audio service; it stays null until
     * built from resources or delivered by a PlaylistManager broadcast, so user actions check it
     * first.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingTask;
    /**
     * Registered with broadcastManager in onStart and unregistered in onStop; null means it is not
     * registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Index of the station name used in share text fallbacks; -1 means not chosen yet, and
     * onCreate replaces it with StationNames.getDefaultIndex.
     */
    private int themeIndex = -1;
    /**
     * Group number of the sound action waiting for a permission (1 ringtone, 2 notification, 3
     * alarm) and the playlist position it applies to; -1 in either means nothing is pending. Both
     * are saved with the instance state, so a result delivered to a recreated activity still knows
     * what to set.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Cached lookup of R.id.track_title; playTrack and onStop reset it to null so the next
     * setStatusText finds the view again.
     */
    private TextView trackTitleView;
    /**
     * Progress bar for the playing track; position updates skip it while it is null, and onStop
     * drops it.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    private static boolean firstLaunch = true;

    /**
     * Last text written by setStatusText, saved with the instance state and written back to the
     * title view when the activity is recreated.
     */
    private String statusText;

    /**
     * Toolbar colour reported by onToolbarSwatchReady; a report of -1 leaves the previous value.
     */
    private int toolbarColor;
    private int unsetColor = 0xdfffffff;
    private int unsetValue = 0xdfffffff;

    /**
     * Every receiver in this activity is registered through this local manager, so only broadcasts
     * sent inside the app's own process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * serviceBound becomes true once onServiceConnected runs; serviceBinding is raised before
     * bindService so onStart and playTrack do not bind a second time while a connection is
     * pending. onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Next visibility that titleBlinker gives currentTimeView; it flips on each blink.
     */
    private boolean titleVisible = false;

    /**
     * One Toast reused by setRepeatMode, so repeated taps on the repeat indicator replace the
     * message instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Created with no Looper argument, so it posts to the thread that constructed the activity;
     * track info callbacks use it to remove and show dialogs there.
     */
    private final Handler handler = new Handler();

    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Contents of the track info dialog (dialog 2) and its scroll offset; they are saved and
     * restored with the instance state so the dialog can be filled again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info dialog 3 is fetching; a non-null value at save time means a lookup was in
     * progress, which onCreate reads back to pass a maximum playlist age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup; cancelling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoLoader trackInfoTask;

    /**
     * Compared with a track URI by hasNewHtml and kept across recreation in the saved state.
     */
    volatile String lastHtml;

    /**
     * Display rotation recorded in onCreate, or -1 until read; onPause compares the current
     * rotation with it.
     */
    private int displayRotation = -1;

    /**
     * Position taken from the launching intent's AutoPlayTrack extra, or -1; refreshAdapter or
     * onServiceConnected plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    private CacheSyncTask cacheSyncTask;
    /**
     * Lower-cases the activity type and appends a suffix, giving "soundboard_event".
     */
    private static final String getEventName() { return "Soundboard".toLowerCase() + "_event"; }

    @Override
    protected String getActivityTypeForAnalytics () { return "Soundboard"; }

    @Override
    protected void setContentView ()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor ()
    {
        return false;
    }

    /**
     * Sets up the list, restores dialog and permission state, then gets a playlist one of three
     * ways: asks the PlaylistManager to load an expandable playlist, builds a manual playlist from
     * the four resource arrays, or, when the manager is already busy, waits for its broadcast.
     * Restoring has to come before the playlist branch because showingTrackInfo and
     * gettingTrackInfo choose the maximum age passed to loadPlaylist.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained here, before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio533220_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // Adapter changes do not alter the RecyclerView's own size, so they need no relayout of
        // the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = StationNames.getDefaultIndex(this);
        }

        // Restore instance state
        boolean gettingTrackInfo = false;
        // Keys match those written in onSaveInstanceState; missing ints fall back to -1 or 0 and
        // missing strings to null.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingTrackItem means dialog 3 was fetching info when the previous instance
            // was destroyed.
            gettingTrackInfo = (pendingTrackItem != null);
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
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionType = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingPermissionTrack = savedInstanceState.getInt("PendingRequestType", -1);
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so a rotation does not replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            // Get the track to play automatically, if any
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        resumeFromStart = false;

        // While the manager is busy, no second load is started; its result arrives through
        // PlaylistManagerReceiver instead.
        if (!Audio533220_PlaylistManager.isLoadingOrExpanding(this)) {
            // Build the playlist from the static resources, unless it has to be expanded
            playlistExpandable = Playlist
                    .isExpandable(this, R.array.Audio533220_track_types, R.array.Audio533220_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // Accept a saved playlist up to a day old, unless track info is being restored
                boolean fromWeb = (!showingTrackInfo && !gettingTrackInfo);
                // With no track info to restore, fromWeb is true and the maximum age is 86,400,000
                // ms (24 × 60 × 60 × 1000); restoring track info passes 0 instead.
                loadPlaylist(fromWeb ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the file, title,
                // description and type arrays, with the saved modes and this class as owner, and
                // is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio533220/playlist_973757_856181_533220";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio533220_track_files,
                        R.array.Audio533220_track_titles,
                        R.array.Audio533220_track_descriptions, R.array.Audio533220_track_types);
                resourceBuilder.type = Playlist.PlaylistType.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the menu still needs the refresh item, even though the busy
                // manager will deliver the playlist.
                playlistExpandable = Playlist
                        .isExpandable(this, R.array.Audio533220_track_types, R.array.Audio533220_track_files);
                // Force an action to be displayed, even if the PlaylistManager is busy
                refreshPending = playlistExpandable;
            }

            // Show the progress in the refresh action, if necessary
            if (Audio533220_PlaylistManager.isExpanding(this)) {
                // refreshMenuItem is still null in a new instance, so this only sets
                // progressPending for onCreateOptionsMenu to replay.
                showRefreshAction();
            }
        }

        // Audio buttons will control the stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the ad into the content ad slot; onDelayedAdLoad repeats this for the same slot.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the screen rotation, so onPause can tell a rotation from leaving the activity
        Display display = ((WindowManager)getSystemService((WINDOW_SERVICE))).getDefaultDisplay();
        if (display != null) {
            // Stored for onPause, which sends a stop only when the rotation is unchanged.
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected boolean isDetailActivity ()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled ()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics ()
    {
        return getString(R.string.Audio533220_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray ()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable ()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Inflates the options menu, pins the share item to the toolbar with its icon or removes it,
     * and keeps the refresh item only when refreshPending is set. Leaving refreshMenuItem null
     * when the item is removed lets showRefreshAction fall back to progressPending.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a progress request made before the menu existed.
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad ()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Repeat-mode items take effect only when a playlist exists; stop, refresh, goto and share
     * always report the item as handled. Anything not handled falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean ret = false;

        // Handle presses against the repeat mode submenu
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    ret = true;
                }
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
                break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
                break;

            case R.id.stop:
                // Stop is sent as a service intent carrying the service's stop action; with no
                // bound service nothing is sent, but the press is still consumed.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                ret = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshAdapter can scroll back to it when
                // the expanded playlist arrives.
                savePlaylistIndex();
                expandPlaylist();
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                ret = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;

            case R.id.share: {
                String shareText = "";
                // Share text is chosen in order: the service's now-playing text (ignored when
                // empty or equal to the no_track string) plus the URI of a remote current item;
                // else the playlist's current item; else a generic line naming the station from
                // themeIndex.
                if (audioService != null && audioService.isActive()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(
                            R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                                          StationNames.getName(this, themeIndex));
                }

                // A plain ACTION_SEND intent with the text in EXTRA_TEXT, started directly rather
                // than wrapped in a chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                ret = true;
            }
            break;

            default:
                break;
        }

        if (!ret) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks the repeat submenu entry that matches the saved repeat mode before the menu is shown;
     * a mode without a case keeps repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        Playlist.RepeatMode mode;

        // Check the appropriate repeat menu option, based on the current playlist mode
        MenuItem mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch(mode) {
                case OFF:
                    menuItemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;
                }
                mi = sm.findItem(menuItemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each added item uses its group id for the action (1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id for the row position, which onContextItemSelected reads back.
     * Positions outside the playlist get no items.
     */
    @Override
    public void onCreateItemContextMenu (ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // Devices whose TelephonyManager reports PHONE_TYPE_NONE get no ringtone entry;
                // setAsRingtone repeats the same check.
                if (hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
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
     * Dispatches on the group id set when the menu was built, the item id being the track's
     * playlist position. Groups 1 to 3 start the permission chain for setting a sound, 4 shares,
     * 11 to 19 drive download, playback and cache actions, and 6 starts the track info lookup. An
     * item id of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        boolean ret = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            // Every group handled here consumes the selection
            ret = true;
            Intent intent;
            switch (item.getGroupId()) {

            case 1:                         // Set as Ringtone
                if (ringtoneEnabled) {
                    // When system settings can already be written, the flow skips to the
                    // storage-permission step; otherwise it first asks for the settings
                    // permission, and onActivityResult resumes with the storage step. Both paths
                    // record the group and position in the pending fields.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                        ret = true;
                    } else {
                        requestSettingsPermission(1, itemId);
                        ret = true;
                    }
                }
                break;

            case 2:                         // Set as Notification Sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                        ret = true;
                    } else {
                        requestSettingsPermission(2, itemId);
                        ret = true;
                    }
                }
                break;

            case 3:                         // Set as Alarm Sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                        ret = true;
                    } else {
                        requestSettingsPermission(3, itemId);
                        ret = true;
                    }
                }
                break;

            case 4:                         // Share
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        // The item id is the row position, so getItem resolves the shared track; a
                        // null result or a missing playlist shows a toast and starts nothing.
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String shareText = buildNowPlayingText(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                                      StationNames.getName(this, themeIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    ret = true;
                }
                break;

            case 11:
                // Always download, then play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // Only downloadable, non-live items are downloaded; any other item leaves
                        // the selection consumed without action.
                        if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Used as the PendingIntent request code; a distinct code per download
                            // keeps the system from matching and returning an earlier pending play
                            // intent whose extras would be stale.
                            int downloadId = IdGenerator.next();

                            // Build playlist for AudioService
                            Playlist playlistForService = playlist;
                            String notificationTitle = selectedItem.title;

                            // Create play intent for the audio service
                            Intent playIntent = new Intent("com.fendanor.ghostsoundsoffline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
                            if (playlistForService != null) {
                                playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_ID", playlistForService.id);
                            }
                            // Tell the service how to reload the playlist, if needed
                            playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio533220_PlaylistManager.getPrefix());
                            if (notificationTitle != null && !notificationTitle.isEmpty()) {
                                playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TITLE", notificationTitle);
                            }
                            // Put the load intent in an extra field
                            Intent loadIntent = Audio533220_PlaylistManager
                                    .createLoadIntent(this, "Audio533220_playlist.json");
                            playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Handed to the cache service as the auto-play intent; a null result
                            // shows an error toast instead of starting a download.
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, downloadId, playIntent, 0);

                            if (pendingPlayIntent != null) {
                                // Start the download in AudioCacheService
                                if (cacheService != null) {
                                    cacheService.startDownload(selectedItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    Context context = getApplicationContext();
                                    intent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DOWNLOAD", null, context,
                                                        AudioCacheService.class);
                                    intent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY", true);
                                    intent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY_INTENT", pendingPlayIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                            ret = true;
                        }
                    }
                }
                break;

            case 12:                        // Download for later
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    // Same download filter as group 11, but the item is queued without auto-play,
                    // either directly or through a DOWNLOAD intent with AUTOPLAY false.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(selectedItem.uri);
                            ret = true;
                        } else {
                            Context context = getApplicationContext();
                            intent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DOWNLOAD", null, context,
                                                AudioCacheService.class);
                            intent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY", false);
                            startService(intent);
                            ret = true;
                        }

                    }
                }
                break;

            case 13:                        // Cancel downloads
                // Cancelling needs the bound cache service; there is no intent fallback, so
                // without it the selection is consumed and nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                        ret = true;
                    }
                }
                break;

            case 14:                        // Play item now
            case 15:
                // Both group ids play the chosen position the same way a row click does.
                playTrack(itemId);

                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                ret = true;
                break;

            case 16:                        // Pause currently playing item
                // Pausing acts only when the service's playlist is this one and the selected row
                // is its current track; otherwise nothing is sent.
                if (audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(
                            itemId));
                    if (isCurrent) {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        ret = true;
                    }
                }
                break;

            case 17:                        // Stop currently playing item
                // Same condition as pausing, but the stop action is sent.
                if (audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(
                            itemId));
                    if (isCurrent) {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);

                        Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        ret = true;
                    }
                }
                break;

            case 18:                        // Restart current track
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(
                            itemId));
                    // For the current track the player seeks to 0 and the saved cache progress is
                    // reset; for any other track only the saved progress is reset, which needs the
                    // cache service. The list is redrawn only when something changed.
                    if (isCurrent) {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }

                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            ret = true;
                        }
                    }
                }
                break;

            case 19:                        // Delete cached file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            // Delete runs directly on a bound cache service, or as a DELETE intent
                            // with the item URI otherwise.
                            cacheService.deleteCached(selectedItem.uri);
                            ret = true;
                        } else {
                            Context context = getApplicationContext();
                            intent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DELETE", null, context,
                                                AudioCacheService.class);
                            intent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                            ret = true;
                        }
                    }
                }
                break;

            case 6: // Show track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // The item must be stored before showDialog(3): onPrepareDialog for dialog
                        // 3 reads pendingTrackItem to start the lookup and shows an error toast
                        // when it is null.
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                        ret = true;
                    }
                }
                break;

            default:
                ret = super.onContextItemSelected(item);
                break;
            }
        } else {
            ret = super.onContextItemSelected(item);
        }
        return ret;
    }

    /**
     * Before API 23 there is no runtime check, so the method returns true; from API 23 it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings ()
    {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE is treated
     * as having none.
     */
    private boolean hasPhoneService ()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the pending action and track, then asks the user to confirm. OK opens the system
     * screen for letting this package modify settings, with request code 50 that onActivityResult
     * watches; Cancel or cancelling the dialog clears the pending state.
     */
    private void requestSettingsPermission (int attempt, final int trackIndex)
    {
        pendingPermissionType = attempt;
        pendingPermissionTrack = trackIndex;

        // We have to display a dialog to ask permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick (DialogInterface dialog, int which)
                              {
                                  switch (which) {
                                  case DialogInterface.BUTTON_POSITIVE:
                                      // User agreed to settings permission
                                      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                      // The package: URI makes the settings screen open for this
                                      // app rather than for a list of apps.
                                      intent.setData(Uri.parse("package:com.fendanor.ghostsoundsoffline"));
                                      startActivityForResult(intent, 50);
                                      break;

                                  case DialogInterface.BUTTON_NEGATIVE:
                                  default:
                                      pendingPermissionType = -1;
                                      pendingPermissionTrack = -1;
                                      break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel (DialogInterface dialog)
                              {
                                  pendingPermissionType = -1;
                                  pendingPermissionTrack = -1;
                              }
                          });
    }

    /**
     * Records the pending action and track, then makes sure WRITE_EXTERNAL_STORAGE is granted. If
     * it is missing, the user sees a rationale dialog first or is asked directly, with the action
     * number (1 to 3) as request code so onRequestPermissionsResult can map it back. If it is
     * already granted, the sound is set at once and the pending state is cleared.
     */
    private void requestStoragePermission (int attempt, final int trackIndex)
    {
        pendingPermissionType = attempt;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat
                    .checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick (DialogInterface dialog, int which)
                                      {
                                          switch (which) {
                                          case DialogInterface.BUTTON_POSITIVE:
                                              // User agreed to storage permission
                                              ActivityCompat.requestPermissions(Audio533220.this,
                                                                                new String[]{
                                                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                pendingPermissionType);
                                              break;

                                          case DialogInterface.BUTTON_NEGATIVE:
                                          default:
                                              pendingPermissionType = -1;
                                              pendingPermissionTrack = -1;
                                              break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel (DialogInterface dialog)
                                      {
                                          pendingPermissionType = -1;
                                          pendingPermissionTrack = -1;
                                      }
                                  });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  attempt);
            }
        } else {
            // Action 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any
            // other value sets nothing.
            switch (attempt) {
                case 1: {
                    setAsRingtone(trackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case 2: {
                    setAsRingtone(trackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case 3: {
                    setAsRingtone(trackIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * The request code is the action number from requestStoragePermission, and the track comes
     * from pendingPermissionTrack, which may have been restored from the saved state. An empty
     * grantResults array, as for an interrupted request, or a denial sets nothing; the pending
     * state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode) {
        case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionTrack, android.media.RingtoneManager.TYPE_RINGTONE);
            }
        }
        break;

        case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionTrack, android.media.RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        break;

        case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionTrack, android.media.RingtoneManager.TYPE_ALARM);
            }
        }
        break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // Request code 50 returns from the write-settings screen. The result code is not read;
        // canWriteSettings is checked again, and on success the saved action continues to the
        // storage step, while on failure the pending state is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed ()
    {
        super.onBackPressed();
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * cancelling the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog (String message,
                                    DialogInterface.OnClickListener onClickListener,
                                    DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Builds the two managed dialogs, and onPrepareDialog runs before each showing. Dialog 2
     * inflates trackInfoView and keeps it in a field so onPrepareDialog and onSaveInstanceState
     * can reach its views; both ways of closing it clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops a running lookup.
     */
    @Override
    protected Dialog onCreateDialog (int id)
    {
        Dialog dialog = null;

        switch (id) {
        case 2: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel (DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
            dialog = builder.create();
        }
        break;

        case 3: {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel (DialogInterface dialog)
                {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        // Removing the managed dialog makes the next showDialog(3) build a new one
                        // and keeps it from being restored after recreation.
                        removeDialog(3);
                    }
                }
            });
            dialog = pd;
        }
        break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Stops playback when the activity goes away for good but not during a configuration change,
     * then cancels any info lookup and drops the service reference; unbinding itself happens in
     * onStop.
     */
    @Override
    protected void onDestroy ()
    {
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause ()
    {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                // Example: created at ROTATION_0 and paused while still at ROTATION_0, the
                // rotations match and a stop intent is sent; if the display already reports
                // ROTATION_90, playback continues.
                int rotation = display.getRotation();
                // Stop playback only when the activity is left, not when it is rotated
                if (displayRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        // The first fully visible row is saved on every pause so refreshAdapter can scroll back to
        // it later.
        savePlaylistIndex();
        // Cleared here so that only a configuration change in progress, which sets it again after
        // onPause, keeps onDestroy from stopping playback.
        configChanging = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields each time it is shown; dialog 3 starts the
     * lookup for pendingTrackItem and, when it finishes, is replaced by dialog 2.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2: {
            // Each section below follows one rule: a non-empty field shows its heading, divider
            // and text; a null or empty field hides all three with GONE, so no blank space is
            // left.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;

                // Title
                tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // The title section never hides; an empty title falls back to the
                    // track_has_no_title string.
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                       trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text is laid
                            // out; scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run ()
                                {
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
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        break;

        // Picks the lookup by item kind: a live stream uses LiveStreamInfoTask when its URI
        // differs from lastHtml, and otherwise shows the info with empty metadata; other items use
        // AssetInfoTask for assets and AudioTask for the rest. Success paths end in showTrackInfo;
        // failures clear the task and the pending item.
        case 3: {
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                ResultListenerHolder.ResultListener listener;
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        listener = new ResultListenerHolder.ResultListener()
                        {
                            @Override
                            public void onResult (TrackMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError (String errorMessage, int errorCode)
                            {
                                trackInfoTask = null;
                                trackInfoTitle = null;
                                trackInfoAlbum = null;
                                trackInfoArtist = null;
                                trackInfoYear = null;
                                trackInfoShoutcast = null;
                                trackInfoDescription = errorMessage;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run ()
                                        {
                                            removeDialog(3);
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // The task is stored before execute so cancelling dialog 3 can reach it.
                        LiveStreamInfoTask liveTask = new LiveStreamInfoTask(listener);
                        trackInfoTask = liveTask;
                        liveTask.execute(new String[]{item.uri});
                    } else {
                        // A live stream whose URI equals lastHtml shows its info at once with
                        // empty metadata, without starting a task.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    listener = new ResultListenerHolder.ResultListener()
                    {
                        @Override
                        public void onResult (TrackMetadata metadata)
                        {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public void onError (String errorMessage, int errorCode)
                        {
                            trackInfoTask = null;
                            trackInfoTitle = null;
                            trackInfoAlbum = null;
                            trackInfoArtist = null;
                            trackInfoYear = null;
                            trackInfoShoutcast = null;
                            trackInfoDescription = errorMessage;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run ()
                                    {
                                        removeDialog(3);
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        // Assets can only be opened from the activity
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        AssetFileDescriptor afd;
                        try {
                            String uri = item.uri;
                            String basePath = playlist != null ? playlist.folder : null;
                            // Assets are looked up under the playlist folder when it has one:
                            // folder "sounds" and URI "wind.ogg" open "sounds/wind.ogg", while a
                            // null or empty folder opens the URI as given.
                            String filename = (basePath != null && !"".equals(basePath) ? basePath + "/" + uri : uri);
                            afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run ()
                                    {
                                        removeDialog(3);
                                        pendingTrackItem = null;
                                        Toast.makeText(Audio533220.this,
                                                       getString(R.string.error_trouble_getting_track_info, item.title),
                                                       Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        AudioTask audioTask = new AudioTask(listener);
                        trackInfoTask = audioTask;
                        audioTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so the progress dialog is
                // removed and an unknown-error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run ()
                        {
                            removeDialog(3);
                            pendingTrackItem = null;
                            trackInfoTask = null;
                            Toast.makeText(Audio533220.this, getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
        break;

            default:
                break;
        }
    }

    private View trackInfoView;

    /**
     * Fills in the track info fields and shows the track info dialog.
     *
     * @param knownItem the requested track
     */
    void showTrackInfo (AudioItem knownItem, final TrackMetadata metadata)
    {
        // The lookup is marked finished at once; the dialog work is posted through handler, so
        // this method can be called from a task's result callback.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final AudioItem item = knownItem;
            handler.post(new Runnable() {
                @Override
                public void run ()
                {
                    removeDialog(3);
                    String linePadding = System.getProperty("line.separator");
                    // Compared by identity with TrackMetadata.empty(), the value passed for live
                    // streams whose URI matches lastHtml; that case and null metadata show only
                    // the item title.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // With a song title the dialog title gets a blank line before it: item
                        // "Night Radio" and song "Echo" give "Night Radio", a newline, another
                        // newline, then "Echo".
                        trackInfoTitle = (metadata.getSongTitle().length() > 0 ? item.title + linePadding +
                                linePadding + metadata.getSongTitle() : item.title);
                        // Builds a five-line status block: online or offline by metadata.status
                        // (non-zero means online), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, joined with the platform line separator.
                        String statusText = getString(
                                (metadata.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline))
                                + linePadding +
                                getString(R.string.metadata_current_listeners,
                                          metadata.currentListeners, metadata.uniqueListeners)
                                + linePadding +
                                getString(R.string.metadata_peak_listeners,
                                          metadata.peakListeners)
                                + linePadding +
                                getString(R.string.metadata_max_listeners,
                                          metadata.maxListeners)
                                + linePadding +
                                getString(R.string.metadata_bitrate,
                                          metadata.bitrate);
                        trackInfoShoutcast = statusText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty, so onPrepareDialog hides their
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forget the track info lookup and the item it was for
     */
    void resetTrackInfo ()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Put the track info fields into the track info view, if it exists
     */
    void updateTrackViews ()
    {
        setTrackInfoTexts(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    /**
     * Make the track info dialog start at its top
     */
    void prepareTrackDialog ()
    {
        trackInfoScrollY = 0;
    }

    /**
     * A null URI is never new; any other value is new unless it equals lastHtml.
     */
    private boolean hasNewHtml (String html)
    {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has phone service; each failed
     * check shows its own toast. Only then does SetRingtoneService get the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsRingtone (int trackIndex, int ringtoneType)
    {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG)
                                .show();

                    } else if (!hasPhoneService() && ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other type throws, so
     * callers may pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName (int type)
    {
        int resId;
        switch (type) {
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case android.media.RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case android.media.RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    public void onItemClick (int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);

            String name = getEventName();
            String activity = getActivityTitleForAnalytics();
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the age limit as
     * MAX_AGE_MILLISECS. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and the latter starts an expansion.
     */
    private void loadPlaylist (long ifOlderThanMillis)
    {
        Context context = this;
        Intent loadIntent =
                new Intent("com.fendanor.ghostsoundsoffline.Audio533220.PlaylistManager.action.LOAD",
                           null, context,
                           Audio533220_PlaylistManager.class);
        loadIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME",
                            "Audio533220_playlist.json");
        loadIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", ifOlderThanMillis);
        startService(loadIntent);
    }

    /**
     * The intent carries only the file name, so the playlist itself is passed through
     * setCurrentPlaylist before the service is started. A null playlist saves nothing.
     */
    private void savePlaylist ()
    {
        if (playlist == null) {
            return;
        }
        Context context = this;
        Intent saveIntent =
                new Intent("com.fendanor.ghostsoundsoffline.Audio533220.PlaylistManager.action.SAVE",
                           null, context,
                           Audio533220_PlaylistManager.class);
        saveIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME",
                            "Audio533220_playlist.json");
        Audio533220_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager's current playlist with one built only from the name, modes and owner
     * class, then starts an EXPAND with the four resource array ids and the file name, asking for
     * a save afterwards. The refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist ()
    {
        Intent expandIntent =
                new Intent("com.fendanor.ghostsoundsoffline.Audio533220.PlaylistManager.action.EXPAND",
                           null, getApplicationContext(),
                           Audio533220_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio533220/playlist_973757_856181_533220";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio533220_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio533220_track_files);
        expandIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio533220_track_titles);
        expandIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio533220_track_descriptions);
        expandIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Audio533220_track_types);
        expandIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME",
                              "Audio533220_playlist.json");
        expandIntent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * selected when the service already plays an equal playlist.
     */
    private void setPlaylistFromService (Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Must run before the matches and isSamePlaylist calls below.
                Playlist.prepare();
                // When the service's playlist matches the activity's current playlist, the index
                // search is skipped; otherwise newPlaylist must be the service's playlist, or the
                // method returns without touching the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's index is 4 but item 4 is no longer its current item;
                    // newPlaylist is then searched for the current item, first by item and then by
                    // URI, and the position found (or -1) becomes the candidate index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, including -1 when the track was not found, leaves
                    // newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service has a playlist,
                // whichever branch ran above.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fendanor.ghostsoundsoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies PlaylistManager results. Loaded and expanded playlists become the activity's
     * playlist with this activity's repeat and shuffle modes, then go to the adapter and the
     * service; a playlist that could not be loaded triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fendanor.ghostsoundsoffline.Audio533220.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service if the service has none or plays this one
                boolean canSetPlaylistInService = (
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio533220_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    refreshAdapter();
                    // Saves the loaded playlist back with the modes just applied.
                    savePlaylist();
                    if (canSetPlaylistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.fendanor.ghostsoundsoffline.Audio533220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Could not find playlist, so expand it
                expandPlaylist();
            } else if ("com.fendanor.ghostsoundsoffline.Audio533220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean canSetPlaylistInService = (
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio533220_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    refreshAdapter();
                    if (canSetPlaylistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Hidden even when no playlist came back, so the progress does not stay up.
                hideRefreshAction();
            } else if ("com.fendanor.ghostsoundsoffline.Audio533220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.fendanor.ghostsoundsoffline.Audio533220.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only an expansion error gets a reaction, clearing
                    // the progress action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                        }
                        break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Attaches the playlist to the list, creating the adapter the first time with this activity as
     * click and context-menu listener, and scrolls to the row saved by savePlaylistIndex (0 if
     * none). With a bound service it then handles a pending auto-play request.
     */
    private void refreshAdapter ()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                                        R.layout.audio_list_row_audio533220));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences uses a file private to this activity, so the saved list index belongs to
        // this soundboard only.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If the user selected a track from another activity,
        // make sure it will play in this activity
        if (playlist != null && audioService != null) {
            // An AutoPlayTrack passed in the intent is played once and then cleared. It only
            // starts when the service is stopped, or paused on another playlist, so a track that
            // is already playing is not restarted.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is paused on another playlist and AutoPlayTrack is 2, so
                // track 2 plays here; if it is playing, or paused on this playlist, nothing
                // starts.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (resumeFromStart) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isLoading() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }
            resumeFromStart = false;
        }
    }

    /**
     * Reads REPEAT_MODE from the shared soundboard preferences, defaulting to OFF; the stored name
     * is converted with valueOf, which throws IllegalArgumentException for a name that is not a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode ()
    {
        // Read the saved mode first
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.fendanor.ghostsoundsoffline.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        // If we don't have a saved mode, get it from playlist
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                // Otherwise ask the service
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    // Still nothing! We'll just use the default
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the bound service and the playlist, stores it under REPEAT_MODE with a
     * synchronous commit, and shows msg in the reused toast when it is non-empty.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs =
                getSharedPreferences("com.fendanor.ghostsoundsoffline.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode ()
    {
        // Shuffle always starts out sequential
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        // If we don't have a saved mode, get it from playlist
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                // Otherwise ask the service
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    // Still nothing! We'll just use the default
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row; findFirstCompletelyVisibleItemPosition gives -1 for an
     * empty list or when no row fits completely, which is stored as 0.
     */
    private void savePlaylistIndex ()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    private void setStatusText (String s)
    {
        // Recorded for onSaveInstanceState even when the title view cannot be found.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private boolean isCachedFileValid (String filename)
    {
        // True only with a bound cache service, a non-empty file name and an existing file at the
        // service's cached path for it.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachedPath(filename)).exists();
    }

    /**
     * Formats the share line as the title plus a parenthesised list of artist, album and year,
     * each included only when non-empty: title "Wind", artist "Tide" and year "1999" give "Wind
     * (Tide, 1999)". Remote items get their URI appended after a space; a missing title uses the
     * URI alone. The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText (AudioItem track)
    {
        String text = "";
        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                text = track.title;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            // Track, Artist, Album
                            text += ", " + album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            // Track, Artist
                            if (hasYear) {
                                text += ", " + year;
                            }
                        }

                    } else {
                        if (hasAlbum) {
                            // Track, Album
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            // Track, Year
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                if (track.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            } else {
                // No track title, so use the URI

                if (track.uri != null && track.uri.length() > 0) {
                    text = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Moves the playlist cursor first so the service receives the playlist already pointing at the
     * track, then looks the item up through the adapter. Without a bound service or an item at
     * that position nothing plays. When the activity is not yet bound, the play intent is also
     * used to bind.
     */
    private void playTrack (int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Reset so the next setStatusText looks the title view up again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Play resumes at the playlist's current index (0 with no playlist); previous and next go
     * through the service when it plays this playlist, and otherwise only move the local cursor
     * and redraw the list. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * with a toast for each step.
     */
    @Override
    public void onClick (View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        // getCurrentIndex can give -1 when nothing is selected; that value is
                        // passed on as TRACK_INDEX unchanged.
                        index = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);

                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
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
            } else

                if (id == R.id.next) {
                    if (isPlaylistActive()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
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
                } else
                    if (id == R.id.indicator_shuffle) {
                        String msg = "";
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                            msg = getString(R.string.audio_shuffle_is_on);
                        } else {
                            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                            msg = getString(R.string.audio_shuffle_is_off);
                        }
                    } else
                        if (id == R.id.indicator_repeat) {
                            Playlist.RepeatMode repeatMode = getRepeatMode();
                            switch(repeatMode) {
                            case OFF:
                                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                                setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                                break;

                            case ONE_TRACK:
                                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                                setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                                break;

                            case ALL_TRACKS:
                                repeatMode = Playlist.RepeatMode.OFF;
                                setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                                break;
                            }
                        }
        }
    }


    // Audio Service

    private AudioService audioService;

    /**
     * On connection the activity adopts the service's non-empty playlist when it is the same one,
     * keeping the service's position and state, or else gives the service its own playlist. A
     * pending auto-play request then plays, taking precedence over resumeFromStart, and both are
     * cleared once used.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected (ComponentName className, IBinder binder)
        {
            ServiceBinder service = (ServiceBinder)binder;
            audioService = (AudioService)service.serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;

                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeFromStart = false;
                } else {
                    if (resumeFromStart) {
                        playTrack(0);
                        resumeFromStart = false;
                    }
                }
            }
        }

        // Only the flags are cleared; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected (ComponentName arg0)
        {
            serviceBound = false;
            serviceBinding = false;
        }
    };

    /**
     * True when a service is bound and its playlist is the same playlist as the one shown.
     */
    private boolean isPlaylistActive ()
    {
        boolean ret = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Ignores every broadcast while the service plays another playlist. A state change redraws all
     * rows, a position change moves the seek bar and time text when the bar exists, and an error
     * message becomes the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                // Only events for the playlist being played matter here
                return;
            }

            if ("com.fendanor.ghostsoundsoffline.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.STATE");
                intent.getIntExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.fendanor.ghostsoundsoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.fendanor.ghostsoundsoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormat.format(position));
                        }
                    }
                } else {
                    if ("com.fendanor.ghostsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        // Nothing to do
                    } else {
                        if ("com.fendanor.ghostsoundsoffline.broadcast.ERROR".equals(action)) {
                            String errorMessage = intent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                setStatusText(errorMessage);
                            }
                        }
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;

    /**
     * Once bound, the cache service is pointed at the shared "audio_cache.dat" file and then
     * merged with this soundboard's own cache file; both calls run in that order on every
     * connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected (ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio533220_cache.dat");
        }

        @Override
        public void onServiceDisconnected (ComponentName arg0)
        {
            cacheBound = false;
            pendingTask = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
        }
    }

    private AudioCacheService cacheService;

    private boolean cacheBound;

    /**
     * Each run flips currentTimeView between visible and invisible; nothing happens while that
     * view is null.
     */
    private final BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run ()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Expanding the refresh item's action view shows progress; without the item the request waits
     * in progressPending until onCreateOptionsMenu can apply it.
     */
    private void showRefreshAction ()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also drops any deferred progress request, so a later menu creation does not show progress
     * again.
     */
    private void hideRefreshAction ()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    @Override
    protected void onToolbarSwatchReady (int color, int textColor)
    {
        // A colour of -1 is skipped and leaves the previous toolbarColor.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Mirrors the player position into the seek bar and time text, then reposts itself every 1000
     * ms while the service is playing; a position of -1 shows "0:00".
     */
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run ()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormat.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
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

    /**
     * For expandable playlists, the manager's saved status decides what happens on return:
     * EXPANDED starts a new expansion, SAVED reloads the file with the one-day age limit, and
     * other states do nothing.
     */
    @Override
    protected void onRestart ()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio533220_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume ()
    {
        super.onResume();
    }

    /**
     * The platform calls this only when recreating the activity for a configuration change, after
     * onPause, which lets onDestroy tell such a change from a real exit.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance ()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is read live from the dialog when it
     * is showing; otherwise it is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);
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
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingPermissionType);
        outState.putInt("PendingRequestType", pendingPermissionTrack);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the sound service with player type 1 unless a bind is done or pending, then registers
     * each receiver that is not registered yet; onStop undoes all of these.
     */
    @Override
    protected void onStart ()
    {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind targets SoundboardService; onServiceConnected casts the service behind its
            // binder to AudioService.
            Intent intent = new Intent("com.fendanor.ghostsoundsoffline.soundboard.action.START", null, this,
                                       SoundboardService.class);
            intent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fendanor.ghostsoundsoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.fendanor.ghostsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fendanor.ghostsoundsoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.fendanor.ghostsoundsoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.fendanor.ghostsoundsoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fendanor.ghostsoundsoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fendanor.ghostsoundsoffline.Audio533220.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fendanor.ghostsoundsoffline.Audio533220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fendanor.ghostsoundsoffline.Audio533220.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fendanor.ghostsoundsoffline.Audio533220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fendanor.ghostsoundsoffline.Audio533220.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync task, unbinds from the audio service and unregisters the three receivers.
     * View references are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop ()
    {
        super.onStop();
        if (playlistExpandable && !Audio533220_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Called when the user leaves of their own accord, for example by pressing Home; playback is
     * stopped then unless a configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint ()
    {
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    /**
     * Reconciles cache entries with the playlist and the player in the background. The activity
     * field must be set before execute, since doInBackground reads it without a null check. The
     * result says whether any entry changed, and onPostExecute then redraws the list unless the
     * task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio533220 activity;

        @Override
        protected void onCancelled ()
        {
        }

        @Override
        protected Object doInBackground (Object[] objects)
        {
            int updateCount = 0;
            if (activity.playlist != null && activity.cacheService != null) {
                // Network state is read once per run, so every entry is judged against the same
                // snapshot.
                boolean hasWifi = NetworkState.isWifiConnected();
                boolean haveInternet = NetworkState.isConnected();
                if (activity.audioService != null) {
                    AudioItem currentTrack = null;
                    boolean matchesPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (matchesPlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        // For another playlist, AudioItem.empty() is compared against in place of
                        // a real current item.
                        currentTrack = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    CacheItem ci = null;
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matchesCurrent = item.isSameAs(currentTrack);
                            if (activity.cacheService.hasEntry(uri)) {
                                ci = activity.cacheService.getItem(uri);
                                // Pinned entries stay pinned only with Wi-Fi and an existing
                                // cached file; downloaded but unpinned entries are pinned when
                                // that holds and reset to NONE otherwise. Example: without Wi-Fi,
                                // a pinned entry is unpinned and counted as an update.
                                if (ci.pinned) {
                                    boolean verified = hasWifi && activity.isCachedFileValid(ci.fileName);
                                    if (!verified) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        updateCount++;
                                    }
                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean verified = hasWifi && activity.isCachedFileValid(ci.fileName);
                                        if (verified) {
                                            activity.cacheService.setItemPinned(uri, true);
                                        } else {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        updateCount++;
                                    }
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued entries are queued again while the device is online, if
                                // the item is still downloadable and not live.
                                if (haveInternet && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    // Entries still marked playing or streaming are set to STOPPED
                                    // unless they are the service's current track on this
                                    // playlist.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!matchesPlaylist || !matchesCurrent) {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                            updateCount++;
                                        }
                                    }
                                }
                            }
                            // The service's current track on this playlist gets its live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (matchesPlaylist && matchesCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateCount++;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                        updateCount++;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pin checks run; play states are left
                    // alone.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            CacheItem ci = null;
                            if (activity.cacheService.hasEntry(uri)) {
                                ci = activity.cacheService.getItem(uri);
                                if (ci.pinned) {
                                    boolean verified = hasWifi && activity.isCachedFileValid(ci.fileName);
                                    if (!verified) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        updateCount++;
                                    }
                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean verified = hasWifi && activity.isCachedFileValid(ci.fileName);
                                        if (verified) {
                                            activity.cacheService.setItemPinned(uri, true);
                                        } else {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        updateCount++;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // True when at least one entry changed.
            return new Boolean(updateCount > 0);
        }

        @Override
        protected void onPostExecute (Object obj)
        {
            // Redraws only for a run that was not cancelled and changed something.
            Boolean updateCount = (Boolean) obj;
            if (!isCancelled()) {
                if (updateCount) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
