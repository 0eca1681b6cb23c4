/*
 * Screen that lists audio tracks defined in resource arrays and controls their playback through a
 * bound audio service, which it sends play, pause, stop, previous and next intents. The track list
 * is either built directly from the arrays or, when the arrays need expanding, loaded, expanded
 * and saved as a JSON file by a separate playlist manager service that reports results as local
 * broadcasts. A row's context menu can set the track as ringtone, notification or alarm sound
 * after a write-settings and storage permission chain, share it, or act on its download cache.
 * Track details come from background lookups shown through two managed dialogs, and most screen
 * state is saved in the instance Bundle.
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
 * Receives its own button clicks through onClick, and receives row taps and context-menu creation
 * from PlaylistAdapter through onItemClick and onCreateItemContextMenu. Its inner receivers,
 * connections and tasks read and write the same fields directly: the playlist, the bound services,
 * the pending-permission pair and the track info state.
 */
public class Audio533212 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * for the "material" key.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * Content view of the track info dialog, inflated when dialog 2 is first built.
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset, so it stays null
     * until that dialog exists.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved under "TrackInfoScrollY" and applied
     * again after the description text is set. showTrackInfo and prepareTrackDialog reset it to 0
     * so a newly shown track opens at the top.
     */
    int trackInfoScrollY;

    /**
     * Text for the sections of the track info dialog. Each is saved and restored through the
     * Bundle, and a null or empty value hides its section in onPrepareDialog; showTrackInfo sets
     * album, artist and year to empty strings, so after it those three sections stay hidden.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose details are being looked up while progress dialog 3 is showing. It is saved as a
     * Parcelable, and finding it on restore makes onCreate ask the playlist manager for a load
     * with a maximum age of 0. Cancelling, a failed asset open and showTrackInfo set it back to
     * null.
     */
    AudioItem pendingItem;
    /**
     * Lookup started from onPrepareDialog; kept so onDestroy and the progress dialog's cancel
     * listener can cancel it, and cleared when its result is shown.
     */
    TrackInfoLoader trackTask;

    /**
     * URI compared by isNewHtml: a live stream whose URI equals it skips the lookup and shows
     * empty metadata. Saved under "LastBad7Html"; being volatile, a write from any thread is
     * visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need the playlist manager; then the list is loaded, expanded and
     * saved by that service, and onRestart and onStop act on it. When false the list is built
     * directly in onCreate and never sent for saving by onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, a service connection or a list refresh plays track 0 and then clears it; onCreate
     * starts it at false.
     */
    private boolean refreshPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs when the activity is torn down to
     * be recreated for a configuration change, so onDestroy and onUserLeaveHint leave playback
     * running during that teardown; onPause sets it back to false.
     */
    private boolean retainingInstance;
    /**
     * Starts at -1 and is replaced in onCreate by the default from StationNames; the share actions
     * pass it to StationNames.getName for their fallback text.
     */
    int colorIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, kept only when needRefresh is true. It is null before the menu exists or
     * after the item was removed, and then updateRefreshAction records the request in
     * progressRunning instead of acting on it.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh action should be running although no menu item existed yet;
     * onCreateOptionsMenu applies it once the item is found. Saved under
     * "StartProgressWhenActionReady".
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item; set to true for expandable lists and saved
     * under "NeedRefreshAction".
     */
    private boolean needRefresh;

    /**
     * True while the track info dialog should be on screen; its OK and cancel handlers clear it,
     * and onPrepareDialog does not fill the view while it is false.
     */
    boolean showingTrackInfo;

    /**
     * Current track list, null until it is built or a playlist manager broadcast delivers one.
     * When the service already holds the same list, onServiceConnected adopts the service's
     * object, so both sides share one current index.
     */
    private Playlist playlist;

    // Pending permission state
    private int pendingRequestCode = -1;
    /**
     * Row position for the pending ringtone, notification or alarm request, paired with
     * pendingRequestCode (1, 2 or 3); both are -1 when nothing is pending. They are saved under
     * "PendingRequestCode" and "PendingRequestType", so a request survives recreation while the
     * user is in the settings screen or permission prompt.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single toast reused by setRepeatMode, so repeated mode changes replace the shown text
     * instead of queueing further toasts.
     */
    private Toast toast = null;

    private AudioCacheApi cacheStatus;
    /**
     * The position receiver and progressUpdater skip their updates while this is null, and onStop
     * sets it to null.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    /**
     * Found lazily by showStatusText; onStop and playTrack set it to null so the next status
     * update looks the view up again.
     */
    private TextView titleView;
    /**
     * Toolbar colour from onToolbarSwatchReady, replaced only when a value other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text given to showStatusText; saved under "StatusText" and shown again by onCreate
     * after recreation.
     */
    private String statusText;

    /**
     * Both start as -1 with bit 29 cleared: 0xFFFFFFFF & ~0x20000000 is 0xDFFFFFFF, which as a
     * signed int is -536870913.
     */
    private int unsetValueA = -1 & ~(1<<29);
    private int unsetValueB = -1 & ~(1<<29);

    /**
     * Bound audio service, set in onServiceConnected and cleared in onDestroy. Binding completes
     * asynchronously, so every use checks for null, and actions such as the play button do nothing
     * before the connection arrives.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until unbinding or disconnection; bindRequested
     * keeps onStart from issuing a second bind while the first is still pending. onStop resets
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu and the share action; each gates both the menu entry
     * and its handler.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility that blinkTask applies next to the time view; it is flipped on each run.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread, where dialogs and views may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation seen in onCreate, or -1 when no display was found. onPause compares it with
     * the current rotation and stops playback only when the screen was not turned, so a pause
     * caused by rotation keeps the sound going.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * onServiceConnected or refreshPlaylistView consumes it once and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Cache service object from cacheConnection's binder. While it is null, the download, queue
     * and delete actions send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService cacheService;

    private boolean cacheBound;
    /**
     * In-process broadcast manager; the three receivers are registered with it in onStart and
     * removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered, which is how onStart decides to create and
     * register a new one.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask syncTask;

    /**
     * Sets up the list view, restores saved state, and either asks the playlist manager for the
     * saved list or builds the list straight from resources. The audio service is bound later in
     * onStart, so handing the list to the service happens in onServiceConnected or the manager
     * receiver rather than here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533212_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its rows, which lets it skip re-measuring
        // when rows change; rows are laid out vertically by the LinearLayoutManager.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorIndex == -1) {
            colorIndex = StationNames.getDefaultIndex(this);
        }

        // Becomes true when the track info dialog was showing or a lookup was running before
        // recreation; it then makes the load below use a maximum age of 0.
        boolean trackingInfo = false;

        if (savedInstanceState != null) {
            trackingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running also counts, so the progress dialog's lookup can start
            // again for the restored item.
            if (pendingItem != null) trackingInfo = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status message is put back on screen at once.
            if (statusText != null) showStatusText(statusText);

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            // The track index was saved under the key "PendingRequestType", so it is read back
            // under that same key.
            pendingTrackIndex = savedInstanceState.getInt("PendingRequestType", -1);
        }

        Intent intent = getIntent();
        // The launching intent is read only on a fresh start, so a recreated activity does not
        // start the same track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // While the manager is already loading or expanding, no new request is sent; the result
        // will still reach PlaylistManagerReceiver.
        if (!Audio533212_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio533212_track_types,
                    R.array.Audio533212_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Maximum age handed to the manager: 0 when track info was showing or being
                // fetched, otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                loadPlaylist(trackingInfo || (pendingItem != null) ? 0 : (24 * 60 * 60 * 1000));

            } else {
                // Lists that need no expanding are built at once from the four resource arrays,
                // with the stored repeat and shuffle modes and this class's name as owner, then
                // shown.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio533212/playlist_973757_856181_533212";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Audio533212_track_files,
                        R.array.Audio533212_track_titles,
                        R.array.Audio533212_track_descriptions,
                        R.array.Audio533212_track_types);
                trackBuilder.type = Playlist.PlaylistType.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }

        } else {
            // On a fresh start the expandable check runs again; after recreation the restored
            // flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio533212_track_types,
                        R.array.Audio533212_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already under way restarts the refresh animation, or defers it until
            // the menu exists.
            if (Audio533212_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation baseline for the check in onPause.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) initialRotation = display.getRotation();
    }

    /**
     * Resumes a ringtone, notification or alarm request after the user returns from the system
     * write-settings screen opened with request code 50. That screen reports no grant result, so
     * canWriteSettings is asked again; if access is still missing the pending request is dropped.
     * The superclass receives every result afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User may have returned from Settings after granting write permission
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a request that was cancelled or already
                // completed leaves them at -1.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applyWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // User declined - clear pending state
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons by view id. Play, pause and stop act only once the
     * audio service is bound; previous and next fall back to moving the local selection when the
     * service is not playing this list.
     */
    @Override
    public void onClick(View view) {

        if (view == null) return;

        int viewId = view.getId();

        if (viewId == R.id.play) {

            // Hands the whole list to the service and starts it at the list's current index, or at
            // 0 without a list; player type 1 is set on the service and in the intent.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", index);
                intent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);

                startService(intent);

                getEventKey();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.prev) {

            // When the service plays this list, it moves to the previous track itself and reports
            // back by broadcast; otherwise only the local current index moves and the rows are
            // redrawn to show it, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else {
                Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }

        } else if (viewId == R.id.next) {

            // Same split as previous: the service advances when it owns this list, otherwise the
            // local list steps forward with a MANUAL reason.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else {
                Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }

        } else if (viewId == R.id.indicator_shuffle) {

            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String message;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }

        } else if (viewId == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, applying the mode
            // and showing a short message through setRepeatMode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the action chosen in a row's context menu. The item id carries the row position and the
     * group id the action, so a position of -1 goes to the superclass. Groups 1 to 3 set sounds, 4
     * shares, 6 fetches track info, 11 to 13 start, queue or cancel downloads, 14 and 15 play, 16
     * to 18 pause, stop or rewind, and 19 deletes a cached copy; other groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch(groupId) {

            case 1:
                // A set-sound request first needs access to system settings and then external
                // storage permission; requestWriteSettingsPermission stores the request so
                // onActivityResult can resume it. When the feature switch is off the case breaks,
                // and the final return still reports the item as handled.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            case 4:

                if (shareEnabled) {

                    // Shares the row's label as plain text; an empty label is replaced by the
                    // listening_to text for the station name from colorIndex. A missing list or
                    // item shows a toast and shares nothing.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String text = buildTrackLabel(item2);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, colorIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        // Remembering the item and showing dialog 3 makes onPrepareDialog start
                        // the lookup for it.
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                return true;

            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    // Only downloadable items that are not live streams can be fetched into the
                    // cache.
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // with flags 0 the system returns an existing PendingIntent for the same
                        // request code and matching intent, keeping its old extras, so a second
                        // download could replay the first track.
                        int requestCode = IdGenerator.next();
                        Playlist playlistObj = playlist;
                        String title = item2.title;

                        // Intent the cache service receives for when the download is done: it
                        // plays this row through AudioService with player type 1, and carries the
                        // playlist id, the manager's action prefix and a second PendingIntent that
                        // asks the playlist manager to load "Audio533212_playlist.json".
                        Intent intent = new Intent("com.fendanor.ghostsoundsoffline.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", position);
                        intent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
                        if (playlistObj != null) {
                            intent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_ID", playlistObj.id);
                        }
                        intent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio533212_PlaylistManager.getActionPrefix());

                        // A title extra is attached only when the title is non-empty.
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.fendanor.ghostsoundsoffline.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio533212_PlaylistManager.createLoadIntent(this, "Audio533212_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode,
                                intent,
                                0);

                        if (pendingIntent != null) {

                            // With the cache service bound the download starts directly, carrying
                            // the completion intent; otherwise a DOWNLOAD intent carries the
                            // source URI, auto-play set to true and the same completion intent.
                            if (cacheService != null) {
                                cacheService.startDownload(item2.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(cacheIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                            return true;

                        } else {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG);
                            toast.show();
                            return true;
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Queues the download without playing it afterwards; the intent fallback
                        // sets AUTOPLAY to false.
                        if (cacheService != null) {
                            cacheService.queueDownload(item2.uri);
                        } else {
                            Intent intent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                return true;

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback, so before
                // binding the item is consumed with no effect.
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                return true;

            case 14:
            case 15:
                // Both groups play the chosen row, the same as tapping it.
                playTrack(position);

                getEventKey();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                if (audioService != null && playlist != null) {
                    // Pause applies only when the service holds this list and the chosen row is
                    // its current track; in every other case the item is consumed with no effect.
                    // Stop below follows the same rule.
                    boolean playNewTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playNewTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean playNewTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playNewTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean playNewTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean refreshRequired = false;
                    // On the row the service is on, the player seeks to 0 and the cached progress
                    // resets to 0; on any other row only the cached progress is reset, which needs
                    // the cache service. The rows are redrawn only when something was reset.
                    if (playNewTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        refreshRequired = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        refreshRequired = true;
                    }
                    if (refreshRequired) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Deletes the cached copy directly, or through a DELETE intent while the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(item2.uri);
                        } else {
                            Intent intent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", item2.uri);

                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Class names of possible parent screens come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533212_activity_title);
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
    protected void onToolbarSwatchReady(int actionBarBackgroundColor, int actionBarBackgroundColorIndex) {
        if (actionBarBackgroundColor != -1) {
            toolbarColor = actionBarBackgroundColor;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the ad into the content ad area again once a delayed load is signalled, matching the
     * load at the end of onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback unless retainingInstance marks a recreation for a configuration change,
     * cancels a running lookup and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        if (trackTask != null) {
            trackTask.cancel(true);
            trackTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Inflates the list menu. Share is pinned to the action bar with its icon when enabled and
     * removed otherwise, and the refresh item is kept only when needRefresh is set; a refresh
     * requested before the menu existed starts its animation now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) updateRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles menu choices. Repeat choices apply only while a list exists; anything not handled
     * here goes to the superclass, and false is returned when the superclass does not handle it
     * either.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;

            case R.id.refresh:
                saveListIndex();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:

                // Share text prefers what an active service reports as now playing, wrapped in the
                // listening_to text and followed by the URI for remote items; without an active
                // service it uses the label of the list's current track, and as a last resort the
                // station name.
                String text = "";

                if (audioService != null && audioService.isActive()) {

                    String label = audioService.getNowPlayingText();

                    // The no_track text counts as nothing playing, so it is not shared as a title.
                    if (label != null && label.length() > 0 &&
                            !label.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, label);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        // For a now-playing label "Night" on a remote item with URI U, the text is
                        // the listening_to text for "Night", a space, then U; with no label it is
                        // U alone.
                        if (text.length() > 0) text += " ";
                        text += item2.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = buildTrackLabel(item2);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, colorIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // This is the intent variable declared in the share case; switch cases share
                    // one scope, and it is assigned here before use.
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            boolean isParentItem = super.onOptionsItemSelected(item);
            if (isParentItem) return true;
        } else {
            return true;
        }

        return false;
    }

    /**
     * Stops playback on pause, but only while the display rotation still matches the one seen in
     * onCreate, so turning the screen does not cut the sound. It then saves the list's scroll
     * position and clears the retaining flag.
     */
    @Override
    protected void onPause() {

        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying()) {
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                if (display != null) {
                    int currentRotation = display.getRotation();
                    if (initialRotation == currentRotation) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        saveListIndex();

        retainingInstance = false;
    }

    /**
     * Builds the two managed dialogs: 2 shows track details in an inflated view, 3 is an
     * indeterminate progress dialog shown during a lookup. The activity keeps a built dialog and
     * reuses it for later shows of the same id until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog alertDialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // OK and cancel both mark the dialog as closed, so its
                                        // view is not filled again and it is not saved as showing.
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
                dialog = alertDialog;
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog while a lookup runs cancels the
                                // task, forgets the item and discards the dialog; without a
                                // running task the dialog just closes.
                                if (trackTask != null) {
                                    trackTask.cancel(true);
                                    trackTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills a managed dialog each time it is shown. For 2 the stored track fields go into the
     * view; for 3 a lookup starts for pendingItem, so showing dialog 3 is what starts the
     * background work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2:

                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) return;

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String trackTitleText;
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        trackTitleText = trackTitle;
                    } else {
                        trackTitleText = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(trackTitleText);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a divider line and a text; all three are
                // shown for a non-empty value and removed from layout (GONE) otherwise. Album,
                // year, shoutcast and description below follow the same pattern.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the current UI pass has taken in the new text, not during this
                            // call.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                break;

            case 3:

                if (pendingItem != null) {

                    // Live streams go to LiveStreamInfoTask, with Audio533212TaskListener
                    // receiving the result, unless their URI equals lastBadHtml; then empty
                    // metadata is shown without a lookup.
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewHtml(pendingItem.uri)) {
                            AudioItem item = pendingItem;
                            Audio533212TaskListener callback = new Audio533212TaskListener(this, item);
                            LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
                            trackTask = task;
                            task.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(pendingItem, TrackMetadata.empty());
                        }

                    } else {
                        // Other items use Audio533212TrackInfoListener: bundled assets are opened
                        // as file descriptors for AssetInfoTask, anything else is looked up by URI
                        // with AudioTask.
                        final AudioItem item = pendingItem;
                        Audio533212TrackInfoListener callback = new Audio533212TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackTask = task;
                            try {
                                String filename = item.uri;
                                // The asset path gets the list's folder as prefix when one is set;
                                // for folder "sounds" and URI "a.wav" the file opened is
                                // "sounds/a.wav".
                                String soundResourceFolder = (playlist != null ? playlist.folder : null);
                                if (soundResourceFolder != null && !"".equals(soundResourceFolder)) {
                                    filename = soundResourceFolder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showStatusText(
                                                    getString(R.string.network_error_could_not,
                                                            getString(R.string.get_track_info),
                                                            item.title));
                                        }
                                    });
                                }
                            }
                        } else {
                            AudioTask task = new AudioTask(callback);
                            trackTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }

                } else {
                    // Without an item to look up, the dialog is removed in a posted runnable and
                    // the no_track text becomes the status.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                showStatusText(getString(R.string.no_track));
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored repeat mode; OFF keeps the default
     * repeat_mode_off id.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu nestedMenu = modeItem.getSubMenu();
            if (nestedMenu != null) {
                int repeatOptionId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        repeatOptionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatOptionId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = nestedMenu.findItem(repeatOptionId);
                if (repeatItem != null) repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable lists only, returning to the screen syncs with the playlist manager: status
     * EXPANDED expands the list again, status SAVED loads it with a one-day maximum age of
     * 86,400,000 ms, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (!playlistExpandable) return;

        AdHelper.reset();

        PlaylistStatus status = Audio533212_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
        }
        if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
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

    /**
     * Runs when the activity is being recreated for a configuration change; the flag keeps
     * onDestroy and onUserLeaveHint from stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The track info scroll offset is taken from the
     * live view only while that dialog is showing; otherwise it is not written and the restore
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // The running lookup's item is stored only when there is one, so its absence on restore
        // means no lookup was running.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingRequestType", pendingTrackIndex);
    }

    /**
     * Refreshes the player type, binds the audio service unless a bind is done or pending, and
     * registers the three local receivers. Each step is skipped when already done, so a second
     * onStart without onStop does not bind or register twice.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            // Binds through a START action on SoundboardService with player type 1;
            // BIND_AUTO_CREATE creates the service if it is not running, and audioConnection reads
            // the service object from the binder.
            Intent intent = new Intent("com.fendanor.ghostsoundsoffline.soundboard.action.START",
                    null,
                    this,
                    SoundboardService.class);
            intent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {

            // Playback broadcasts from the audio service: state, now-playing text, position, track
            // change and error.
            IntentFilter filter = new IntentFilter("com.fendanor.ghostsoundsoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.fendanor.ghostsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fendanor.ghostsoundsoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.fendanor.ghostsoundsoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.fendanor.ghostsoundsoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {

            // Results from SetRingtoneService after a set-sound request.
            IntentFilter filter = new IntentFilter("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fendanor.ghostsoundsoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {

            // Playlist manager results for load, not-loaded, save, expand and error.
            IntentFilter filter = new IntentFilter("com.fendanor.ghostsoundsoffline.Audio533212.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fendanor.ghostsoundsoffline.Audio533212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fendanor.ghostsoundsoffline.Audio533212.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fendanor.ghostsoundsoffline.Audio533212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fendanor.ghostsoundsoffline.Audio533212.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            PlaylistManagerReceiver playlistReceiver = new PlaylistManagerReceiver();
            this.playlistReceiver = playlistReceiver;
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Mirrors onStart: saves an expandable list unless the manager is already saving or expanding
     * it, cancels the cache task, unbinds the service and unregisters each receiver, then drops
     * cached views and stops the refresh animation.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Audio533212_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Both flags are reset after unbinding so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        titleView = null;
        progressBar = null;

        hideRefreshAction();
    }

    /**
     * Runs when the user leaves by choice, for example with Home, and stops playback unless the
     * activity is being recreated.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    /**
     * Plays the tapped row; negative positions, such as RecyclerView.NO_POSITION (-1) for a row no
     * longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position) {

        if (position < 0) return;

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry uses its action as group id and the row position as
     * item id, which onContextItemSelected reads back; the header is the track title or a generic
     * title, and an invalid row gets no menu items. Ringtone is offered only when the device has
     * phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Build a label for a track that includes track info, if any.
     */
    private String buildTrackLabel(AudioItem item) {

        // Worked example: title "Wind", no artist, album "Night", year "1999" gives "Wind (Night,
        // 1999)", and a remote item then gets a space and its URI. With no title the URI alone is
        // used, and a null item leaves the label empty; the result is always passed through the
        // listening_to format string.
        String label = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {

                    title += " (";

                    // Parts join with ", " in the fixed order artist, album, year; artist "A" with
                    // year "1999" gives "Title (A, 1999)".
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }

                label = title;

            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    label = item.uri;
                }
            }
        }

        label = getString(R.string.listening_to, label);

        return label;
    }

    /**
     * Apply a replacement ringtone, notification sound, or alarm sound,
     * requesting external storage permission first if necessary.
     */
    private void applyWithStoragePermission(int requestCode, int position) {

        // The request is recorded first because the rationale dialog, the permission prompt and
        // onRequestPermissionsResult all read it from these fields, and the Bundle keeps them
        // across recreation.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionState != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, a dialog explains the need before
            // asking; OK requests the permission with pendingRequestCode as request code, while
            // Cancel or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio533212.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // The request code doubles as the action, so onRequestPermissionsResult can choose
                // the sound type from it.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {

            // With permission already held, the action runs now. Request codes map to sound types
            // 1 to 1, 2 to 2 and 3 to 4, the values getSoundTypeName accepts, and the pending
            // request is then cleared.
            switch (requestCode) {

                case 1:
                    int soundType = 1;
                    setAsSound(position, soundType);
                    break;

                case 2:
                    soundType = 2;
                    setAsSound(position, soundType);
                    break;

                case 3:
                    soundType = 4;
                    setAsSound(position, soundType);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Load the playlist via the Playlist Manager service.
     */
    private void loadPlaylist(long ageLimit) {

        // Asks the playlist manager to load "Audio533212_playlist.json" with the given maximum age
        // in milliseconds; the receiver registered in onStart handles its PLAYLIST_LOADED and
        // PLAYLIST_NOT_LOADED broadcasts, the latter by expanding from resources.
        Intent intent = new Intent("com.fendanor.ghostsoundsoffline.Audio533212.PlaylistManager.action.LOAD",
                null,
                this,
                Audio533212_PlaylistManager.class);

        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME",
                "Audio533212_playlist.json");
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageLimit);

        startService(intent);
    }

    /**
     * Finishes a storage permission request. Request codes 1 to 3 map to sound types 1, 2 and 4
     * and use the stored pendingTrackIndex; an empty result array, which a cancelled request
     * gives, counts as denied. The pending request is cleared in every case, including codes
     * handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int soundType = 1;
                    setAsSound(pendingTrackIndex, soundType);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int soundType = 2;
                    setAsSound(pendingTrackIndex, soundType);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int soundType = 4;
                    setAsSound(pendingTrackIndex, soundType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Display the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clears the lookup state at once and posts all dialog work to the handler, so it can be
        // called from any thread. With metadata, the title gains the song title after a blank
        // line, so "Radio" and "Song" give "Radio", two line breaks, "Song", and the shoutcast
        // section lists status, listener counts and bitrate; without it only the item title and
        // description are shown.
        final AudioItem item2 = item;
        pendingItem = null;
        trackTask = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        public void run() {
                            removeDialog(3);

                            String description;

                            // A null metadata or the very object TrackMetadata.empty() returns
                            // takes the else path.
                            if (metadata != null && metadata != TrackMetadata.empty()) {

                                String eol = System.getProperty("line.separator");

                                if (metadata.getSongTitle().length() > 0) {
                                    trackTitle = item2.title + eol + eol + metadata.getSongTitle();
                                } else {
                                    trackTitle = item2.title;
                                }

                                String statusDescription;
                                // Any non-zero status counts as online.
                                if (metadata.status != 0) {
                                    statusDescription = getString(R.string.metadata_status_online);
                                } else {
                                    statusDescription = getString(R.string.metadata_status_offline);
                                }

                                // One line each for status, current and unique listeners, peak,
                                // maximum and bitrate, joined by the platform line separator.
                                description = statusDescription + eol +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                            } else {
                                trackTitle = item2.title;
                                description = "";
                            }

                            trackShoutcast = description;
                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";

                            trackDescription = item2.description;

                            trackInfoScrollY = 0;

                            // The flag is set before showDialog so onPrepareDialog fills the view
                            // instead of returning early.
                            showingTrackInfo = true;
                            showDialog(2);

                            isNewHtml(item2.uri);
                        }
                    }
            );
        }
    }

    /**
     * Forget the track info lookup and the item it was for.
     */
    void resetTrackInfo() {
        // Only the task and item references are dropped; the progress dialog is left as it is.
        trackTask = null;
        pendingItem = null;
    }

    /**
     * Put the track info fields into the track info view, if it exists.
     */
    void updateTrackViews() {
        // Passes the six stored fields and the dialog view, which is null until dialog 2 has been
        // built, to setTrackInfoTexts.
        setTrackInfoTexts(trackInfoView, trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription);
    }

    /**
     * Make the track info dialog start at its top.
     */
    void prepareTrackDialog() {
        // The next fill of the track info dialog then scrolls to the top.
        trackInfoScrollY = 0;
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the local list, and the shared
     * preferences file under "REPEAT_MODE" as the enum name, which getRepeatMode reads back.
     * commit writes synchronously. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences appPreferences = getSharedPreferences("com.fendanor.ghostsoundsoffline.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null) {
            String newValue = message;
            if (newValue != null && newValue.length() > 0) {
                // The toast is made once and only its text replaced, so quick repeated taps update
                // a single toast.
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(newValue);
                    toast.show();
                }
            }
        }
    }

    /**
     * Show a permission rationale dialog.
     */
    private void showPermissionDialog(String rationale,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {

        // Builds and shows a two-button dialog. The same click listener serves OK and Cancel, so
        // it must tell them apart by the button id it receives (BUTTON_POSITIVE or
        // BUTTON_NEGATIVE); cancelling the dialog, for example with Back, calls the cancel
        // listener instead.
        AlertDialog.Builder permissionDialogBuilder =
                new AlertDialog.Builder(this);

        AlertDialog permissionDialog = permissionDialogBuilder
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        permissionDialog.show();
    }

    /**
     * Return true if the URL is not the last one known to give bad stream info.
     */
    private boolean isNewHtml(String html) { return (html != null && !html.equals(lastBadHtml)); }

    /**
     * Ask the user to allow this app to modify system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {

        // Stores the request, then explains why settings access is needed. OK opens the system
        // screen for this app's write-settings access with request code 50, which onActivityResult
        // handles; Cancel or dismissing clears the pending request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fendanor.ghostsoundsoffline"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Display the current playlist status text.
     */
    private void showStatusText(String statusText) {
        // The text is stored before the view lookup, so it is saved and restored even when the
        // title view is missing.
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Display the current playback time.
     */
    private void showCurrentTime(String timeText) {
        // The view is looked up once and kept; when it is missing the call does nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Set the selected track as the ringtone,
     * notification sound, or alarm sound.
     */
    private void setAsSound(int position, int soundType) {

        // Checks in order that external storage is mounted, that the row exists, that it is not a
        // live stream and, for ringtones, that the device has phone service, showing a toast and
        // stopping at the first failure. Then SetRingtoneService receives the item, the list
        // folder and the sound type.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {

                if (item.type.isLiveStream()) {
                    Toast toast = Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                if (!hasPhoneService() && soundType == 1) {
                    Toast toast = Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_TYPE", soundType);

                startService(intent);

            } else {
                Toast toast = Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Return the display name of a sound type.
     */
    private String getSoundTypeName(int soundType) {
        // Only 1, 2 and 4 are valid; any other value, 3 included, throws, so request code 3 must
        // be turned into 4 before it reaches here, as both callers do.
        int resourceId;
        switch (soundType) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resourceId);
    }

    /**
     * Selects the row in the local list, then, when the adapter has an item there and the service
     * is bound, gives the list to the service and starts playback at that index without
     * auto-start. Without a bound service only the selection changes.
     */
    private void playTrack(int position) {

        if (playlist != null) playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the title view reference makes the next status update find the view
                // again.
                titleView = null;

                // If the binding was lost, the same play intent is used to bind again.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Returns "soundboard_event".
     */
    private static String getEventKey() {
        String classTitle = "Soundboard".toLowerCase();
        return classTitle + "_event";
    }

    /* AUDIO SERVICE */

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Updates the screen from audio service broadcasts. They are ignored unless the service is
         * playing this list, so playback started elsewhere does not change these rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fendanor.ghostsoundsoffline.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.STATE");

                int playerTypeValue = intent.getIntExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 0);

                // A state change redraws every row so each row's playback state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.fendanor.ghostsoundsoffline.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates move the seek bar and the elapsed time text, and are skipped
                // while the seek bar is null.
                if (progressBar != null) {
                    int currentPosition = intent.getIntExtra(
                            "com.fendanor.ghostsoundsoffline.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(currentPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String currentTimeText = TimeFormat.format(currentPosition);
                        currentTimeView.setText(currentTimeText);
                    }
                }

            } else if ("com.fendanor.ghostsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.fendanor.ghostsoundsoffline.broadcast.TRACK_CHANGED".equals(action)) {


            } else if ("com.fendanor.ghostsoundsoffline.broadcast.ERROR".equals(action)) {

                // An error replaces the status line with the service's message when one is given.
                String errorMessage = intent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        // Reads the service object from the binder's reference. An empty service gets this list; a
        // service already holding the same list keeps its object, which this screen adopts so both
        // share one index and state. A pending auto-play track, or track 0 when refreshPending is
        // set, then plays. Nothing here happens before the list exists; refreshPlaylistView
        // handles that later case.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist itemList = audioService.getPlaylist();
                if ((itemList == null) || (itemList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(itemList)) {
                    playlist = itemList;
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(itemList);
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
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    // Keeps the seek bar and time display in step with playback.
    private Runnable progressUpdater = new Runnable() {

        // Reschedules itself every 1000 ms through the seek bar while the service plays, and stops
        // once playback stops or either reference is null; a position of -1 shows "0:00".
        @Override
        public void run() {
            if (audioService != null && progressBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                progressBar.setProgress(currentPosition);
                if (currentPosition != -1) {
                    showCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    showCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(Audio533212.this.progressUpdater, 1000L);
                }
            }
        }
    };

    // Blinks the current time display.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

        // Applies blinkVisible and then flips it, so successive runs alternate visible and
        // invisible; nothing happens while the time view is unknown.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /* PLAYLIST MANAGER */

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Reacts to playlist manager results by taking over the delivered list, rebuilding
            // from resources, or stopping the refresh animation.
            String action = intent.getAction();

            if ("com.fendanor.ghostsoundsoffline.Audio533212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the list is replaced, so it compares the service's list with the
                // old one: true when the service has no list or holds the same one, and then the
                // service is handed the new list at the end.
                boolean autoPlay = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // The stored repeat and shuffle modes override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist itemList = Audio533212_PlaylistManager.getLoadedPlaylist();
                if (itemList != null) {

                    playlist = itemList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service gets the new list first, keeping its current track where
                    // possible, then the rows are redrawn and the list is sent for saving again.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

            } else if ("com.fendanor.ghostsoundsoffline.Audio533212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.fendanor.ghostsoundsoffline.Audio533212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as a load, except no save is sent here, since the expand request
                // already asked the manager to save afterwards, and the refresh animation stops.
                boolean autoPlay = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist itemList = Audio533212_PlaylistManager.getLoadedPlaylist();
                if (itemList != null) {

                    playlist = itemList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                hideRefreshAction();

            } else if ("com.fendanor.ghostsoundsoffline.Audio533212.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fendanor.ghostsoundsoffline.Audio533212.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status arrives as an enum name; valueOf throws for a name PlaylistStatus
                // does not define. Only an expansion error changes the screen, by stopping the
                // refresh animation.
                String statusString = intent.getStringExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.STATUS");

                if (statusString != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping
     * the service's current track selected when it is still there.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers set playlist to the new list first, so the matches check compares the
        // service's list with it. If they differ and are not even the same playlist, the service
        // keeps its own list. Otherwise the service list's index is kept when it still points at
        // the item being played, or that item is found in the new list by item and then by URI and
        // selected if valid. The playback state is copied before the service receives the list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * A null list sends nothing. The list is handed over through the manager's static
     * setLoadedPlaylist before the SAVE request for "Audio533212_playlist.json" is sent.
     */
    private void savePlaylist() {

        if (playlist == null) {
            return;
        }
        Intent intent = new Intent("com.fendanor.ghostsoundsoffline.Audio533212.PlaylistManager.action.SAVE",
                null,
                this,
                Audio533212_PlaylistManager.class);

        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533212_playlist.json");

        Audio533212_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);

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

    /**
     * Asks the manager to rebuild the list from the four resource arrays and save it afterwards. A
     * list with the same name, type, modes and owner but built without the resource tracks is
     * first put into the manager's static slot. The refresh animation starts here and stops on the
     * EXPANDED or expansion-error broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fendanor.ghostsoundsoffline.Audio533212.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio533212_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio533212/playlist_973757_856181_533212";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Playlist placeholderPlaylist = builder.build();

        Audio533212_PlaylistManager.setLoadedPlaylist(placeholderPlaylist);

        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio533212_track_files);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio533212_track_titles);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio533212_track_descriptions);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio533212_track_types);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533212_playlist.json");
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshAction();
    }

    /**
     * Shows the current list: the adapter is created on first use and later just given the new
     * list, and the row saved under "listIndex" is scrolled back into view. With the service
     * bound, a pending auto-play track, or track 0 when refreshPending is set, plays when the
     * service is stopped or paused on a different list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio533212);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences appPreferences = getPreferences(Context.MODE_PRIVATE);
        if (appPreferences != null) {
            int listIndex = appPreferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Precedence groups the test as stopped || (paused && !isCurrentPlaylist), so a
                // service paused on this list keeps its track.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }

                // The auto-play request is used up even when the service was busy and nothing
                // played.
                autoPlayTrack = -1;

            } else if (refreshPending) {

                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }

            refreshPending = false;
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Reads the cache service from the binder, points it at "audio_cache.dat", then merges in
        // "Audio533212_cache.dat"; the current file is set before the merge.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio533212_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheStatus = null;
        }
    };

    /**
     * Reads the mode stored by setRepeatMode, with OFF as default; valueOf throws if the stored
     * name is not a RepeatMode constant. The list, the service and OFF are consulted only when no
     * preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences appPreferences = getSharedPreferences("com.fendanor.ghostsoundsoffline.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (appPreferences != null) {
            String value = appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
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

    private Playlist.ShuffleMode getShuffleMode() {
        // The starting value is SEQUENTIAL, so that is the mode returned.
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

    /**
     * Stores the first fully visible row in this activity's own preferences under "listIndex"; the
     * -1 the layout manager gives when no row is fully visible is stored as 0. refreshPlaylistView
     * scrolls back to it.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) firstVisibleItem = 0;
            SharedPreferences appPreferences = getPreferences(Context.MODE_PRIVATE);
            if (appPreferences != null) {
                SharedPreferences.Editor editor = appPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with what the service is playing, on a
     * background thread. The activity field must be set before execute, since doInBackground reads
     * it without a null check. It returns whether any entry changed, and onPostExecute redraws the
     * rows if so.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio533212 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] aParams) {

            boolean itemsChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // When storage is not available, every cached-file check below is false, so pinned
                // entries are unpinned and downloaded entries reset to NONE.
                boolean downloadingAllowed = NetworkState.isStorageAvailable();
                boolean downloadingQueuedAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Only when the service holds this list is its current item compared with each
                    // row; otherwise the value of AudioItem.empty() is compared instead.
                    AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String fromUri = item.uri;
                        boolean isRequestedSoundTrack = item.isSameAs(currentItem);
                        if (activity.cacheService.hasEntry(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            // A pinned entry whose file is gone is unpinned; a DOWNLOADED entry
                            // with its file becomes pinned, and without it goes back to NONE.
                            if (cacheItem.pinned) {
                                boolean cachedFileExists = (downloadingAllowed && activity.cacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getCachedPath(cacheItem.fileName))).exists());
                                if (!cachedFileExists) {
                                    activity.cacheService.setItemPinned(fromUri, false);
                                    itemsChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedFileExists = (downloadingAllowed && activity.cacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getCachedPath(cacheItem.fileName))).exists());
                                if (cachedFileExists) {
                                    activity.cacheService.setItemPinned(fromUri, true);
                                } else {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                }
                                itemsChanged = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries are queued again only when downloads are allowed;
                            // entries marked PLAYING or STREAMING that are not the service's
                            // current track become STOPPED.
                            if (downloadingQueuedAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentPlaylist || !isRequestedSoundTrack) {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                        }
                        // The row the service is on gets STREAMING or PLAYING while playing,
                        // depending on whether it streams, or PAUSED while paused.
                        if (isCurrentPlaylist && isRequestedSoundTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                itemsChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pinned and downloaded checks run; the
                    // continue statements skip rows where nothing changed, so itemsChanged is set
                    // only after a change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String fromUri = item.uri;
                        if (activity.cacheService.hasEntry(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            if (cacheItem.pinned) {
                                boolean cachedFileExists = (downloadingAllowed && activity.cacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists()));
                                if (!cachedFileExists) {
                                    activity.cacheService.setItemPinned(fromUri, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedFileExists = (downloadingAllowed && activity.cacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getCachedPath(cacheItem.fileName))).exists());
                                if (cachedFileExists) {
                                    activity.cacheService.setItemPinned(fromUri, true);
                                } else {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            itemsChanged = true;
                        }
                    }
                }

            }
            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onPostExecute(Object aResult) {

            Boolean itemsChanged = (Boolean) aResult;

            // A cancelled task leaves the rows alone.
            if (isCancelled()) return;

            if (itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Return true if the service is playing
     * the current playlist, false if not.
     */
    private boolean isPlayingThisPlaylist() {
        // False when either the service or the local list is missing.
        boolean result = (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    /**
     * Return true if the app is allowed to update
     * system settings, false if not.
     */
    private boolean canWriteSettings() {

        // Before Android 6.0 (API 23) apps cannot be denied this access at runtime, so the answer
        // is true; from then on Settings.System.canWrite decides.
        boolean canWriteSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;

        return canWriteSettings;
    }

    /**
     * Return true if this device
     * currently has phone service, false if not.
     */
    private boolean hasPhoneService() {

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony service counts as having phone service; otherwise any phone type
        // other than PHONE_TYPE_NONE does.
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

    }

    /**
     * If the refresh action exists, turn it on;
     * otherwise remember to do so once it is ready.
     */
    private void updateRefreshAction() {
        // Expanding the item's action view shows the refresh progress; when the item does not
        // exist yet, progressRunning records the request for onCreateOptionsMenu.
        boolean itemNeedsUpdate = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            itemNeedsUpdate = false;
        }
        progressRunning = itemNeedsUpdate;
    }

    /**
     * If the refresh action exists, turn it off.
     */
    private void hideRefreshAction() {
        // Also clears any deferred request, so a later menu creation does not start the animation.
        if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        progressRunning = false;
    }
}
