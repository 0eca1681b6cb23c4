/*
 * Shows a list of sound tracks and controls their playback through a bound AudioService, which
 * receives play, pause, stop, previous and next requests as intents. onCreate either builds the
 * playlist straight from resource arrays or asks the Audio567357_PlaylistManager service to load
 * or expand it. Those results come back as local broadcasts that replace the playlist field and
 * call refreshList. onStart binds the audio service and registers three local receivers, and
 * onStop undoes both. Setting a track as ringtone, notification or alarm sound runs through a
 * chain of system-settings and storage permission callbacks, linked by pendingRequestCode and
 * pendingTrackIndex. The track info dialog is reached through a managed progress dialog whose
 * onPrepareDialog starts a background lookup that ends in showTrackInfo.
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
 * Soundboard activity.
 */

public class Audio567357 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Listens for local broadcasts from the audio service; registered in onStart and unregistered
     * in onStop. Every action is ignored unless the service is playing this activity's playlist,
     * so updates about another playlist never touch these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                // The state and player type extras are read, but the only response is a full
                // redraw of the list, so each row can repaint its playing or paused indicator from
                // the new service state.
                if ("com.fendanor.ghostsoundsoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.STATE");
                    int playerType = intent.getIntExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 0);
                    RecyclerView recyclerView = Audio567357.this.recyclerView;
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if ("com.fendanor.ghostsoundsoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    SeekBar seekBar = Audio567357.this.seekBar;
                    if (seekBar != null) {
                        // A missing position extra counts as 0. The seek bar and the elapsed-time
                        // label both come from the same value, so they stay in step.
                        int position = intent.getIntExtra("com.fendanor.ghostsoundsoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        TextView currentTimeView = Audio567357.this.currentTimeView;
                        if (currentTimeView == null) {
                            // The label is looked up once and cached in the field. Later
                            // broadcasts reuse it, and onStop does not clear it.
                            Audio567357.this.currentTimeView = currentTimeView = (TextView) Audio567357.this.findViewById(com.fendanor.ghostsoundsoffline.R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormat.format(position));
                        }
                    }
                } else if ("com.fendanor.ghostsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.fendanor.ghostsoundsoffline.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.fendanor.ghostsoundsoffline.broadcast.ERROR".equals(action)) {
                    // The error text replaces the track title through setTrackTitle, which also
                    // stores it in statusText so it is shown again after the activity is
                    // recreated.
                    String message = intent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio567357.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Supplies the audio_main layout. onCreate calls methods on the recycler view without a null
     * check, so this layout must contain that view.
     */
    @Override
    protected void setContentView() {
        setContentView(com.fendanor.ghostsoundsoffline.R.layout.audio_main);
    }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper that all instances share, passing the fixed key
        // "material".
        return helper.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the activity_000_classes string array resource.
        return getResources().getStringArray(com.fendanor.ghostsoundsoffline.R.array.activity_000_classes);
    }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected String getActivityTypeForAnalytics() {
        // Uses the same fixed type string that getAnalyticsEventName lower-cases to build its
        // event name.
        return "Soundboard";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource that onCreate puts on the toolbar.
        return getString(com.fendanor.ghostsoundsoffline.R.string.Audio567357_activity_title);
    }

    private static boolean sEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * The playlist is null until onCreate builds it or a manager broadcast delivers one. It is
     * replaced as a whole on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and by the service's own
     * instance when both hold the same playlist.
     */
    private Playlist playlist;
    /**
     * onStop cancels and clears this reference, so a running sync stops when the activity leaves
     * the screen.
     */
    private CacheSyncTask cacheSyncTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private boolean shareOnActionBar = true;

    /**
     * Set to true by showTrackInfo and back to false by the dialog's OK button or cancel. It is
     * saved in the bundle so the dialog is filled again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six strings feed the sections of the track info dialog. A null or empty value hides
     * its section, and each value is saved and restored under its own bundle key.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Compared by isDifferentFromLastBad to decide whether a live stream lookup is attempted. It
     * is saved under the bundle key "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS), read by
     * onPrepareDialog, and cleared when a result arrives or the progress dialog is cancelled. It
     * is saved as a parcelable so a lookup can resume after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. Cancelling the progress dialog or destroying the activity calls
     * cancel(true) on it.
     */
    TrackInfoLoader pendingTask;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * The three receivers are non-null only between onStart and onStop. The null checks in onStart
     * rely on this to avoid registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set when audioServiceConnection connects and cleared in onDestroy. Most playback paths do
     * nothing while it is null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheServiceConnection when the cache service connects and cleared when it
     * disconnects.
     */
    private boolean cacheBound;
    /**
     * True when the track resource arrays need expanding by the playlist manager. onStop,
     * onRestart and onSaveInstanceState consult it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the list and the service are both ready.
     * refreshList or onServiceConnected clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is being recreated, so
     * onDestroy and onUserLeaveHint leave playback running. onPause resets it.
     */
    private boolean configChanging;

    /**
     * The refresh action from the options menu. It is null before the menu exists or when
     * needRefresh is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the menu existed, so onCreateOptionsMenu
     * can start it later. It is saved in the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh action. It is true only for playlists the
     * manager loads or expands.
     */
    private boolean needRefresh;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi playlistLoader;

    private View trackInfoView;

    private Toast toast = null;

    /**
     * -1 means not chosen yet. onCreate fills in StationNames' default index, and the station name
     * becomes the fallback share text.
     */
    int stationId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    private int backgroundColor = -536870913;
    private int textColor = -536870913;

    /**
     * These four flags gate both the context menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Toggled by each run of blinker, so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. Task
     * callbacks post their dialog changes through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Rotation recorded in onCreate. onPause compares it with the current rotation to tell a pause
     * caused by rotation from a real exit.
     */
    private int displayRotation = -1;

    /**
     * The last text passed to setTrackTitle. It is saved under "StatusText" and shown again in
     * onCreate.
     */
    private String statusText;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch.
     * -1 means none, and refreshList or onServiceConnected reset it to -1 after playing it once.
     */
    private int autoPlayTrack = -1;

    private int toolbarSwatch;

    /**
     * The request code and track index of a ringtone-type request that is still waiting for a
     * permission result. Both are set and cleared together, and -1 in either means nothing is
     * pending. They are saved in the bundle so a system settings round trip survives recreation.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Stores the request first, then checks the storage permission. If it is granted, the matching
     * ringtone type starts at once and the pending pair is cleared. Otherwise the pair stays set,
     * because onRequestPermissionsResult reads pendingTrackIndex when the answer arrives. The
     * request code doubles as the permission request code, so that handler knows which type was
     * asked for.
     */
    private void setAsRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // When a rationale should be shown, a confirmation dialog runs first and the system
        // request is made only after OK. Otherwise the request is made directly.
        if (ContextCompat.checkSelfPermission(this,
                             Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                showConfirmDialog(getString(com.fendanor.ghostsoundsoffline.R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    // OK asks for the permission using pendingRequestCode, which still holds the
                    // requestCode stored above.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked
                                ActivityCompat.requestPermissions(Audio567357.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            // BUTTON_NEGATIVE falls through into default, so declining clears the
                            // pending pair just as any other button does.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                    new DialogInterface.OnCancelListener() {
                    // Dismissing with back or an outside touch counts as declining and clears the
                    // pair.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Maps each request code to its RingtoneManager type. An unknown code starts
                // nothing but still clears the pair below.
                case REQUEST_RINGTONE: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION_SOUND: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM_SOUND: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The request has been handled, so nothing is left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file, passing maxAgeMs as
     * MAX_AGE_MILLISECS. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED falls back to expandPlaylist. Callers pass
     * either 86400000 ms (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.fendanor.ghostsoundsoffline.Audio567357.PlaylistManager.action.LOAD",
                null, this, Audio567357_PlaylistManager.class);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", "Audio567357_playlist.json");
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Forget the track info lookup and the item it was for
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Put the track info fields into the track info view, if it exists
     */
    void updateTrackViews() {
        // trackInfoView is null until the DIALOG_TRACK_INFO dialog has been created once, so a
        // call before that passes a null view.
        setTrackInfoTexts(trackInfoView, trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription);
    }

    /**
     * Make the track info dialog start at its top
     */
    void prepareTrackDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Receives the lookup result. It clears the pending lookup at once, then posts the view work
     * to uiHandler so the dialog is handled on the handler's thread. The progress dialog is
     * removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        pendingTask = null;
        pendingItem = null;
        Handler handler = uiHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String statusText;
                    // The empty case is found by a reference comparison with the value
                    // TrackMetadata.empty() returns, as well as by null. Either way the title is
                    // the bare item title and there is no status text.
                    if (result == null || result == TrackMetadata.empty()) {
                        trackTitle = item.title;
                        statusText = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line. For example, item
                        // title "Owl" and song title "Night" give "Owl", a blank line, then
                        // "Night".
                        String titlePlus = result.getSongTitle().length() > 0 ?
                                item.title + newline + newline + result.getSongTitle() : item.title;
                        trackTitle = titlePlus;
                        // A status of 0 selects the offline string and any other value the online
                        // string. The listener counts and the bitrate follow, one per line.
                        statusText = getString(result.status != 0 ? com.fendanor.ghostsoundsoffline.R.string.metadata_status_online :
                                            com.fendanor.ghostsoundsoffline.R.string.metadata_status_offline)
                                    + newline
                                    + getString(com.fendanor.ghostsoundsoffline.R.string.metadata_current_listeners, result.currentListeners,
                                            result.uniqueListeners) + newline + getString(com.fendanor.ghostsoundsoffline.R.string.metadata_peak_listeners,
                                            result.peakListeners) + newline + getString(
                                            com.fendanor.ghostsoundsoffline.R.string.metadata_max_listeners, result.maxListeners)
                                    + newline
                                    + getString(com.fendanor.ghostsoundsoffline.R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are blanked, so the dialog shows only the title,
                    // status and description sections, scrolled to the top.
                    trackShoutcast = statusText;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Showing the dialog triggers onPrepareDialog, which copies these fields into
                    // its views.
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode in three places: the service (if bound), the local playlist, and the
     * REPEAT_MODE key in the shared preferences file that getRepeatMode reads. commit writes
     * synchronously. A null or empty message shows no toast, which is how the options menu sets
     * the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        AudioService audioService = this.audioService;
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.fendanor.ghostsoundsoffline.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(PREFERENCE_KEY_REPEAT_MODE, repeatMode.name());
                prefsEdit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                // A single Toast is created lazily and reused, so quick repeated taps replace its
                // text instead of queuing several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * The same listener serves both OK and Cancel and tells them apart by the which argument. The
     * cancel listener covers back and outside touches, which press no button.
     */
    private void showConfirmDialog(String text, final DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(text).setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Returns true only for a non-null URL that differs from lastBadUrl. For example, a null
     * lastBadUrl with the URL "a" gives true, and a null URL always gives false.
     */
    private boolean isDifferentFromLastBad(String fileUrl) {
        return (fileUrl != null && !fileUrl.equals(lastBadUrl));
    }

    /**
     * These codes drive the switches in setAsRingtoneWithPermission and
     * onRequestPermissionsResult, and are also used as permission request codes.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Records the request, then explains why the system-settings permission is needed. OK opens
     * the system page for it with startActivityForResult, and onActivityResult resumes the request
     * when the user returns. Declining or dismissing clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
            showConfirmDialog(getString(com.fendanor.ghostsoundsoffline.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Yes button clicked
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI makes the settings page open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.fendanor.ghostsoundsoffline"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;

                        // Falls through to default, so Cancel clears the pending pair.
                        case DialogInterface.BUTTON_NEGATIVE:
                            // No button clicked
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

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same contentAdLayout container that onCreate fills.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(
                com.fendanor.ghostsoundsoffline.R.id.contentAdLayout));
    }

    /**
     * IDs for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private static final String PREFERENCE_KEY_REPEAT_MODE = "REPEAT_MODE";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not used. The permission is re-queried with canWriteSystemSettings
        // instead. When it is now granted and a request is still pending, the same pair re-enters
        // setAsRingtoneWithPermission, which goes on to the storage check.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the first grant result is checked, since each request asks for one permission. An empty
     * array, which happens when the request is interrupted, sets nothing. The pending pair is
     * cleared afterwards on every path, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Hands the new playlist p to the service while keeping the service's track position. The
     * service takes p if it has no playlist, or if its playlist matches the old local playlist or
     * is the same playlist as p. Otherwise the method returns and the service keeps its own
     * playlist. When only the identity matches, p takes the service's current index, and it always
     * takes the service's play order.
     */
    private void setCurrentPlaylistFromService(Playlist p) {
        if (audioService != null && p != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(p)) {
                        return;
                    }
                    // the playlists match so use it as a base but with
                    // the selected track index,
                    // if the selected track is in the playlist
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing. Otherwise that item is looked up in p, first as an item
                    // and then by URI. For example, service index 2 whose item is not the playing
                    // one, with the playing item found at index 5 of p, gives index 5.
                    if (playlistIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = p.indexOf(currentItem);
                            if (playlistIndex == -1) {
                                playlistIndex = p.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    // An index of -1, or one outside p, leaves p's current index unchanged.
                    if (p.isValidIndex(playlistIndex)) {
                        p.setCurrentIndex(playlistIndex);
                    }
                }
                p.playOrder = audioService.getPlayOrder();
            }
            // playerType 1 is the value every path in this class gives the service before handing
            // it this playlist.
            audioService.setPlaylist(p);
            audioService.playerType = 1;
        }
    }

    /**
     * Stores the text for the saved state and shows it. The title view is looked up lazily and
     * cached until playTrack or onStop clears the cache.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        TextView trackTitleView = this.trackTitleView;
        if (trackTitleView == null) {
            this.trackTitleView = trackTitleView = (TextView) findViewById(com.fendanor.ghostsoundsoffline.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist in the background and returns
     * whether anything changed. owner must be set before execute, because doInBackground
     * dereferences it straight away. onPostExecute redraws the list only when something changed
     * and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changes = false;
            Audio567357 activity = owner;
            Playlist playlist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // The network state is sampled once per run, so every item is judged against the
                // same Wi-Fi and mobile flags.
                boolean wifi = NetworkState.isWifiConnected();
                boolean mobile = NetworkState.isMobileConnected();
                AudioService audioService = activity.audioService;

                if (audioService != null) {
                    // When this playlist is not the one playing, item is the empty AudioItem, so
                    // no row counts as selected.
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem item = playlistIsPlaying ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked before each item, so the cancel(true) in onStop
                        // ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem suppFile = activity.playlist.getItem(i);
                        if (suppFile != null) {
                            String fromUri = suppFile.uri;
                            boolean selected = suppFile.isSameAs(item);
                            if (audioCacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                // A pinned entry stays pinned only if Wi-Fi is connected, it has a
                                // non-empty file name, and that cached file exists. For example,
                                // with Wi-Fi off every pinned entry is unpinned.
                                if (cacheItem.pinned) {
                                    boolean available = wifi && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getCachedPath(cacheItem.fileName) ).exists();
                                    if (!available) {
                                        audioCacheService.setItemPinned(fromUri, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = wifi && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getCachedPath(cacheItem.fileName) ).exists();
                                    if (available) {
                                        audioCacheService.setItemPinned(fromUri, true);
                                    } else {
                                        audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are queued again only while a mobile connection
                                // is up, and only for downloadable items that are not live
                                // streams.
                                if (mobile && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (suppFile.isDownloadable() && !suppFile.type.isLiveStream()) {
                                        audioCacheService.queueDownload(suppFile.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!(playlistIsPlaying && selected)) {
                                        audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            }
                            // The selected item of the playing playlist is given the service's
                            // state: STREAMING or PLAYING while playing, PAUSED while paused. Any
                            // other service state leaves it untouched.
                            if (playlistIsPlaying && selected) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setItemState(fromUri,
                                            audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changes = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound audio service, only the pinned and downloaded checks run, and
                    // no playback state is touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem suppFile = activity.playlist.getItem(i);
                        if (suppFile != null) {
                            String fromUri = suppFile.uri;
                            if (audioCacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    boolean available = wifi && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getCachedPath(cacheItem.fileName) ).exists();
                                    if (!available) {
                                        audioCacheService.setItemPinned(fromUri, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = wifi && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getCachedPath(cacheItem.fileName) ).exists();
                                    if (available) {
                                        audioCacheService.setItemPinned(fromUri, true);
                                    } else {
                                        audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                }
            }
            return changes ? true : false;
        }
        @Override
        protected void onPostExecute(Object result) {
            // Unboxes the Boolean that doInBackground returned.
            boolean changes = (Boolean) result;
            Audio567357 activity = owner;
            if (!isCancelled()) {
                if (changes && activity.recyclerView != null) {
                    RecyclerView.Adapter activeAdapter =
                            activity.recyclerView.getAdapter();
                    if (activeAdapter != null) {
                        activeAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected void onCancelled() {
        }
        /**
         * Set by whoever creates the task, and read on both the background and the UI thread.
         */
        Audio567357 owner;
    }

    /**
     * Selects the index in the local playlist, then takes the item from the adapter. recyclerView
     * must be non-null here. If the adapter, the item or the service is missing, nothing plays.
     * Otherwise the service receives this playlist and a play intent carrying TRACK_INDEX.
     */
    private void playTrack(final int index) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter == null ? null :
            (AudioItem) adapter.getItem(index);
        if (item != null) {
            AudioService audioService = this.audioService;
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.playerType = 1;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", index);
                startService(intent);
                // Clears the cached title view so the next setTrackTitle looks it up again.
                trackTitleView = null;
                // Binds if no connection is up yet. bindRequested stops onStart from making a
                // second bind while this one is pending.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }
    /**
     * serviceBound is true while connected. bindRequested is true from the bind call until onStop
     * unbinds, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Refuses politely with a toast when external storage is not mounted, the playlist is missing,
     * the index is invalid, the item is a live stream, or a ringtone is requested on a device
     * without telephony. Otherwise SetRingtoneService receives the item, the playlist folder and
     * the type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (externalStorageMounted) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(
                                ringtoneType);
                        Toast.makeText(this, getString(com.fendanor.ghostsoundsoffline.R.string.unable_to_set_live_stream,
                                typeName), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.fendanor.ghostsoundsoffline.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);

                } else {
                    Toast.makeText(this, com.fendanor.ghostsoundsoffline.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.fendanor.ghostsoundsoffline.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(
                    ringtoneType);
            Toast.makeText(this, getString(com.fendanor.ghostsoundsoffline.R.string.unable_to_set_no_external_storage,
                            typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings. Any other value throws
     * IllegalArgumentException, so callers pass only these three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        final int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeNameId = com.fendanor.ghostsoundsoffline.R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeNameId = com.fendanor.ghostsoundsoffline.R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeNameId = com.fendanor.ghostsoundsoffline.R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(typeNameId);
    }

    private static String getAnalyticsEventName() {
        // Gives "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;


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
     * Builds an empty playlist shell with the activity's name, the MANUAL type, the current
     * shuffle and repeat modes and this class as owner. It gives the shell to the manager through
     * a static setter, then sends EXPAND with the four track resource arrays, asking for a save
     * afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fendanor.ghostsoundsoffline.Audio567357.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio567357_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The name matches the one onCreate gives the resource-built playlist.
        builder.name = "Audio567357/" + "playlist_973757_856181_567357";
        Playlist.PlaylistType playlistType = Playlist.PlaylistType.MANUAL;
        builder.type = playlistType;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        builder.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        builder.repeatMode = repeatMode;
        String activityName = getClass().getName();
        builder.ownerClassName = activityName;
        Playlist playlist = builder.build();
        // The shell goes through the static setter rather than the intent, so it must be set
        // before startService.
        Audio567357_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILES_RES_ID", com.fendanor.ghostsoundsoffline.R.array.Audio567357_track_files);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TITLES_RES_ID", com.fendanor.ghostsoundsoffline.R.array.Audio567357_track_titles);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.fendanor.ghostsoundsoffline.R.array.Audio567357_track_descriptions);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.fendanor.ghostsoundsoffline.R.array.Audio567357_track_types);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", "Audio567357_playlist.json");
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping its
     * playlist after that. It then restores the scroll position that saveListPosition stored, and
     * runs any pending autoplay. It does nothing if the recycler view is not there yet.
     */
    private void refreshList() {
        RecyclerView listView = this.recyclerView;
        if (listView == null) {
            return;
        }
        if (listView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, com.fendanor.ghostsoundsoffline.R.layout.audio_list_row_audio567357);
            listView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to 0, the top, when no position has been saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay waits for both the playlist and the service. If the service is not bound yet,
        // the flags stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            // An explicit track wins over autoPlayFirst. It plays only when the service is
            // stopped, or paused on a different playlist. For example, a paused service on this
            // same playlist is not interrupted. The flags are cleared either way, so autoplay is
            // tried once.
            if (autoPlayTrack >= 0) {
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Reads the mode name stored by setRepeatMode, with OFF when nothing is stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode. The fallback chain
     * through the playlist and then the service is reached only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.fendanor.ghostsoundsoffline.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREFERENCE_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

    /**
     * Gives SEQUENTIAL, because the variable is already SEQUENTIAL when the null check runs.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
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
     * Stores the first fully visible row under "listIndex" in this activity's own preferences,
     * which refreshList reads back. When no row is fully visible (-1), 0 is stored. Nothing is
     * stored while layoutManager is null.
     */
    private void saveListPosition() {
        int listIndex = -1;
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = position != -1 ? position : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service holds the same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

    }

    /**
     * Checks if the app may write to the system settings.
     */
    private boolean canWriteSystemSettings() {
        boolean settingsCanWriteSuccess = true;
        // Settings.System.canWrite exists from API 23 (M). On older versions this method returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsCanWriteSuccess = Settings.System.canWrite(this);
        }
        return settingsCanWriteSuccess;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE is not a phone, so it gets no ringtone menu
     * entry and ringtone requests are refused. A missing TelephonyManager counts as a phone.
     */
    private boolean isPhone() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean phone = telMgr == null ? true :
            telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return phone;
    }

    /**
     * Expands the refresh action view as a progress indicator when the menu item exists. Otherwise
     * it sets progressWhenReady so onCreateOptionsMenu starts it once the menu is built.
     */
    private void startRefreshProgress() {
        MenuItem refreshMenuItem = this.refreshMenuItem;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if the menu item exists, and always clears the deferred request.
     */
    private void stopRefreshProgress() {
        MenuItem refreshMenuItem = this.refreshMenuItem;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Gives the current playlist to the manager through the static setter, then asks it to write
     * the JSON file. Nothing happens while the playlist is null.
     */
    private void savePlaylist() {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent(
                "com.fendanor.ghostsoundsoffline.Audio567357.PlaylistManager.action.SAVE", null, this, Audio567357_PlaylistManager.class);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", "Audio567357_playlist.json");
        Audio567357_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receivers registered in onStart use this manager, so it must be obtained before
        // then.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.fendanor.ghostsoundsoffline.R.string.Audio567357_activity_title);

        // The layout must contain the recycler view, since it is used without a null check.
        recyclerView = (RecyclerView) findViewById(com.fendanor.ghostsoundsoffline.R.id.recycler);
        recyclerView.setHasFixedSize(true);
                layoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(layoutManager);

        // Uses the default station only while none is set.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }
        boolean trackInfoPending;
        // Restores the state written by onSaveInstanceState. A saved pendingItem marks a track
        // info lookup as pending, as a showing dialog does.
        if (savedInstanceState != null) {
                trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
                showingTrackInfo = trackInfoPending;
                lastBadUrl = savedInstanceState.getString("LastBad7Html");
                pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
                if (pendingItem != null) {
                    trackInfoPending = true;
                }
                trackTitle = savedInstanceState.getString("TrackInfoTitle");
                trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackArtist = savedInstanceState.getString("TrackInfoArtist");
                trackYear = savedInstanceState.getString("TrackInfoYear");
                trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                statusText = savedInstanceState.getString("StatusText");
                if (statusText != null) {
                    // Shows the restored status text in the title view again.
                    setTrackTitle(statusText);
                }
                progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
                pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
                // The key "PendingRequestType" holds the pending track index.
                pendingTrackIndex = savedInstanceState.getInt("PendingRequestType", -1);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh launch, so recreation after rotation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is not already loading, the list comes either from the manager
        // (expandable) or straight from the resource arrays.
        if (!Audio567357_PlaylistManager.isLoading(this)) {
            // the playlist isn't complete, need to load/expand it
            playlistExpandable = Playlist.isExpandable(
                    this, com.fendanor.ghostsoundsoffline.R.array.Audio567357_track_types,
                    com.fendanor.ghostsoundsoffline.R.array.Audio567357_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A maximum age of 86400000 ms (24 hours) is used normally. 0 is used when track
                // info is showing or pending.
                long maxAgeMs = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                loadPlaylist(maxAgeMs);
            } else {
                // The fixed track lists are built here and shown at once, without a round trip to
                // the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio567357/" + "playlist_973757_856181_567357";
                Playlist.PlaylistBuilder baseBuilder = builder.fromResources(this,
                        com.fendanor.ghostsoundsoffline.R.array.Audio567357_track_files,
                        com.fendanor.ghostsoundsoffline.R.array.Audio567357_track_titles,
                        com.fendanor.ghostsoundsoffline.R.array.Audio567357_track_descriptions,
                        com.fendanor.ghostsoundsoffline.R.array.Audio567357_track_types);
                Playlist.PlaylistType playlistType = Playlist.PlaylistType.MANUAL;
                baseBuilder.type = playlistType;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                baseBuilder.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                baseBuilder.repeatMode = repeatMode;
                String activityName = getClass().getName();
                baseBuilder.ownerClassName = activityName;
                playlist = baseBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh launch the expandable state is worked out here. On recreation it comes
            // from the bundle. A running expansion shows the refresh indicator again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.fendanor.ghostsoundsoffline.R.array.Audio567357_track_types,
                        com.fendanor.ghostsoundsoffline.R.array.Audio567357_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio567357_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Retrieve the content ad layout in the activity
        AdHelper.loadAd(this, (LinearLayout)findViewById(
                com.fendanor.ghostsoundsoffline.R.id.contentAdLayout));

        // Records the rotation that onPause compares against to spot a rotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog's view is kept in trackInfoView so onPrepareDialog and
        // onSaveInstanceState can reach its children. OK and cancel both clear showingTrackInfo,
        // so the dialog is not brought back after recreation.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        com.fendanor.ghostsoundsoffline.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(com.fendanor.ghostsoundsoffline.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            } case DIALOG_PROGRESS: {
                // The progress dialog has no buttons and is cancelled only by back or an outside
                // touch. Cancelling stops the lookup, clears the pending state and removes the
                // dialog, but only while a task is running.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(com.fendanor.ghostsoundsoffline.R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_PROGRESS);
                            }
                        }
                    });
                return dialog;
            } default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is about to be shown, so the views are refilled from
        // the fields each time.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(com.fendanor.ghostsoundsoffline.R.id.title_text);
                if (titleView != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(com.fendanor.ghostsoundsoffline.R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(com.fendanor.ghostsoundsoffline.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.fendanor.ghostsoundsoffline.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(com.fendanor.ghostsoundsoffline.R.id.artist_text);
                // Each section's heading, divider and text are shown together when the field has
                // text and hidden with GONE otherwise. Artist, album, year, trackShoutcast and
                // description all follow this pattern.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(com.fendanor.ghostsoundsoffline.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.fendanor.ghostsoundsoffline.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(com.fendanor.ghostsoundsoffline.R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(com.fendanor.ghostsoundsoffline.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.fendanor.ghostsoundsoffline.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(com.fendanor.ghostsoundsoffline.R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(com.fendanor.ghostsoundsoffline.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.fendanor.ghostsoundsoffline.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(com.fendanor.ghostsoundsoffline.R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(com.fendanor.ghostsoundsoffline.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.fendanor.ghostsoundsoffline.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(com.fendanor.ghostsoundsoffline.R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.fendanor.ghostsoundsoffline.R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_PROGRESS) {
            // The progress dialog also starts the lookup. Live streams use LiveStreamInfoTask,
            // assets use AssetInfoTask on an opened descriptor, and other items use AudioTask on
            // the URI. Each result reaches showTrackInfo through the listener.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream URL equal to lastBadUrl skips the network lookup and shows the
                    // item's own details with empty metadata.
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingItem = item;
                        ResultListenerHolder.ResultListener listener = new ResultListenerHolder.ResultListener() {
                            @Override
                            public void onResult(TrackMetadata result) {
                                showTrackInfo(item, result);
                            }
                        };
                        LiveStreamInfoTask shoutcastTask = new LiveStreamInfoTask(listener);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingItem = item;
                ResultListenerHolder.ResultListener listener = new ResultListenerHolder.ResultListener() {
                    @Override
                    public void onResult(TrackMetadata result) {
                        showTrackInfo(item, result);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder is prefixed. For example, folder "sounds"
                        // with file "owl.mp3" opens "sounds/owl.mp3", and a null or empty folder
                        // opens "owl.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            });
                        }
                        return;
                    }
                }
                AudioTask remoteTask = new AudioTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With nothing to look up, the progress dialog is removed again on the next handler
            // turn.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.fendanor.ghostsoundsoffline.R.menu.soundboard_list_options_menu,
                menu);
        // The share action is forced onto the toolbar with its icon. When shareOnActionBar is
        // false it is removed instead.
        if (shareOnActionBar) {
            MenuItem item = menu.findItem(com.fendanor.ghostsoundsoffline.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.fendanor.ghostsoundsoffline.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.fendanor.ghostsoundsoffline.R.id.share);
        }
        // The refresh action stays only for manager-driven playlists. Keeping its MenuItem lets
        // start and stop refresh progress drive it, and a request made before the menu existed is
        // honoured here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(com.fendanor.ghostsoundsoffline.R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.fendanor.ghostsoundsoffline.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives the service this playlist and starts the current index, or 0 when there
            // is no playlist.
            if (id == com.fendanor.ghostsoundsoffline.R.id.play) {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", index);
                    intent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    String eventAction = getAnalyticsEventName();
                    String eventLabel = getActivityTitleForAnalytics();
                }
            } else if (id == com.fendanor.ghostsoundsoffline.R.id.pause) {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.fendanor.ghostsoundsoffline.R.id.stop) {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.fendanor.ghostsoundsoffline.R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the local selection moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.fendanor.ghostsoundsoffline.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.fendanor.ghostsoundsoffline.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.fendanor.ghostsoundsoffline.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.fendanor.ghostsoundsoffline.R.id.indicator_shuffle) {
                // The new mode and message are only computed here.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String msg = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(com.fendanor.ghostsoundsoffline.R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(com.fendanor.ghostsoundsoffline.R.string.audio_shuffle_is_off);
                }
            } else if (id == com.fendanor.ghostsoundsoffline.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again,
                // with a toast for each step.
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String toastMessage = getString(com.fendanor.ghostsoundsoffline.R.string.repeating_current_song);
                        setRepeatMode(repeatMode, toastMessage);
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        String toastMessage = getString(com.fendanor.ghostsoundsoffline.R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, toastMessage);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        String toastMessage = getString(com.fendanor.ghostsoundsoffline.R.string.repeat_is_off);
                        setRepeatMode(repeatMode, toastMessage);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Items left with handled false, including the two shuffle items and the repeat items
        // while there is no playlist, are passed to super.
        switch (item.getItemId()) {

            case com.fendanor.ghostsoundsoffline.R.id.share: {
                handled = true;
                String filterText = "";
                // While the service is active, the share text is the listening_to string around
                // the now-playing text, unless that text is empty or equals no_track. A remote
                // item's URI is appended after a space.
                if (audioService != null && audioService.isActive()) {
                    String fileName = audioService.getNowPlayingText();
                    filterText = fileName != null && fileName.length() > 0 &&
                            !fileName.equals(getString(com.fendanor.ghostsoundsoffline.R.string.no_track)) ?
                            getString(com.fendanor.ghostsoundsoffline.R.string.listening_to, fileName) : "";
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (filterText.length() > 0) {
                            filterText += " ";
                        }
                        filterText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    filterText = describeTrack(playlist.getCurrentItem());
                }
                // If no text was built, the station name is used inside the listening_to string.
                if (filterText.length() == 0) {
                    filterText = getString(com.fendanor.ghostsoundsoffline.R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, filterText);
                startActivity(shareIntent);
                break;
            } case com.fendanor.ghostsoundsoffline.R.id.refresh: {
                // The scroll position is saved before the list is rebuilt by the expansion.
                saveListPosition();
                expandPlaylist();
                String eventAction = getAnalyticsEventName();
                String eventLabel = getActivityTitleForAnalytics();
                handled = true;
                break;
            } case com.fendanor.ghostsoundsoffline.R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            } case com.fendanor.ghostsoundsoffline.R.id.goto_current_track: {
                // Always answers with the no_current_track toast.
                Toast.makeText(this, com.fendanor.ghostsoundsoffline.R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            } case com.fendanor.ghostsoundsoffline.R.id.repeat_mode_off: {
                // The repeat menu items set the mode silently, with a null message, and only when
                // a playlist exists.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    String toastMessage = null;
                    setRepeatMode(repeatMode, toastMessage);
                    handled = true;
                }
                break;
            } case com.fendanor.ghostsoundsoffline.R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String toastMessage = null;
                    setRepeatMode(repeatMode, toastMessage);
                    handled = true;
                }
                break;
            } case com.fendanor.ghostsoundsoffline.R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String toastMessage = null;
                    setRepeatMode(repeatMode, toastMessage);
                    handled = true;
                }
                break;
            } case com.fendanor.ghostsoundsoffline.R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            } case com.fendanor.ghostsoundsoffline.R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the share text for one item. A titled item gets its non-empty album, artist and year
     * in parentheses, plus its URI when remote. For example, title "Owl" with album "Woods" and
     * nothing else gives "Owl (Woods)". An untitled item falls back to its URI, or empty text. The
     * result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                String fileUrl = item.uri;
                if (fileUrl == null || fileUrl.length() <= 0) {
                    trackTitle = "";
                } else {
                    trackTitle = item.uri;
                }
            } else {
                String separator = ", ";
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean notEmpty1 = album != null && album.length() > 0;
                boolean notEmpty2 = artist != null && artist.length() > 0;
                boolean notEmpty3 = year != null && year.length() > 0;
                if (notEmpty1 || notEmpty2 || notEmpty3) {
                    trackTitle += " (";
                    if (notEmpty1) {
                        trackTitle += album;
                        if (notEmpty2) {
                            trackTitle += separator + artist;
                        }
                        if (notEmpty3) {
                            trackTitle += separator + year;
                        }
                    } else if (notEmpty2) {
                        trackTitle += artist;
                        if (notEmpty3) {
                            trackTitle += separator + year;
                        }
                    } else {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
            trackInfo = trackTitle;
        }
        trackInfo = getString(com.fendanor.ghostsoundsoffline.R.string.listening_to, trackInfo);
        return trackInfo;
    }

    /**
     * On connect it takes the cache service from the binder, marks it bound, selects the shared
     * cache file and merges this activity's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder rawBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService) rawBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio567357_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Disconnection also drops playlistLoader.
            playlistLoader = null;
        }
    };


    /**
     * Handles the manager's results. A loaded or expanded playlist replaces the local one but
     * keeps the repeat and shuffle modes in force before the swap. It is then reconciled with the
     * service and shown, and a loaded playlist is saved back.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fendanor.ghostsoundsoffline.Audio567357.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether to reattach is decided before the swap, by comparing the service's
                // playlist with the old local playlist.
                boolean attach = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist newPlaylist = Audio567357_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    setCurrentPlaylistFromService(playlist);
                    refreshList();
                    savePlaylist();
                    if (attach) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.fendanor.ghostsoundsoffline.Audio567357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist available, it falls back to building one from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.fendanor.ghostsoundsoffline.Audio567357.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean attach = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist newPlaylist = Audio567357_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    setCurrentPlaylistFromService(playlist);
                    refreshList();
                    if (attach) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The refresh indicator stops whether or not a playlist was delivered.
                stopRefreshProgress();
            } else if ("com.fendanor.ghostsoundsoffline.Audio567357.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fendanor.ghostsoundsoffline.Audio567357.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        // Only a failed expansion stops the refresh indicator, matching where
                        // startRefreshProgress is called.
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * On connect, an empty service is given the local playlist. A service already holding the same
     * playlist has its instance adopted here and passed to the adapter, so the activity and the
     * service share one index and state. Pending autoplay then runs without the stopped or paused
     * check that refreshList applies.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder rawBinder = (ServiceBinder)binder;
            audioService = (AudioService) rawBinder.serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                    RecyclerView recyclerView = Audio567357.this.recyclerView;
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // A lost connection only clears the flag. audioService keeps its reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each run swaps the time label between visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            TextView currentTimeView = Audio567357.this.currentTimeView;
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
     * Copies the service position into the seek bar and the time label, showing "0:00" when the
     * service reports -1. While the service is playing it reposts itself on the seek bar every
     * 1000 ms. Once playback stops, it stops rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            AudioService audioService = Audio567357.this.audioService;
            if (audioService != null) {
                SeekBar seekBar = Audio567357.this.seekBar;
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        TextView currentTimeView = Audio567357.this.currentTimeView;
                        if (currentTimeView == null) {
                            Audio567357.this.currentTimeView = currentTimeView = (TextView) Audio567357.this.findViewById(com.fendanor.ghostsoundsoffline.R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormat.format(seekPosition));
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        TextView currentTimeView = Audio567357.this.currentTimeView;
                        if (currentTimeView == null) {
                            Audio567357.this.currentTimeView = currentTimeView = (TextView) Audio567357.this.findViewById(com.fendanor.ghostsoundsoffline.R.id.time_current);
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
        }
    };

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            String eventAction = getAnalyticsEventName();
            String eventLabel = getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the track position as its item ID and the action as its group ID, which is
     * how onContextItemSelected recovers both. The ringtone entry appears only on phones.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(com.fendanor.ghostsoundsoffline.R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhone()) {
                menu.add(CONTEXT_GROUP_SET_RINGTONE, position, 0,
                        com.fendanor.ghostsoundsoffline.R.string.audio_context_menu_ringtone);
            }
	        if (notificationAllowed) {
	            menu.add(CONTEXT_GROUP_SET_NOTIFICATION, position, 0,
                        com.fendanor.ghostsoundsoffline.R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmAllowed) {
	            menu.add(CONTEXT_GROUP_SET_ALARM, position, 0,
                        com.fendanor.ghostsoundsoffline.R.string.audio_context_menu_alarm_sound);
	        }
            if (shareAllowed) {
                menu.add(CONTEXT_GROUP_SHARE_TRACK, position, 0,
                        com.fendanor.ghostsoundsoffline.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Groups 1 to 4 are the ones onCreateItemContextMenu adds. onContextItemSelected handles all
     * the group IDs listed here.
     */
    private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE_TRACK = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_PLAY_CACHED_TRACK = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD_TRACK = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOADING_TRACK = 13;
    private static final int CONTEXT_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXT_GROUP_PLAY_STREAM = 15;
    private static final int CONTEXT_GROUP_PAUSE_TRACK = 16;
    private static final int CONTEXT_GROUP_STOP_TRACK = 17;
    private static final int CONTEXT_GROUP_RESTART_TRACK = 18;
    private static final int CONTEXT_GROUP_DELETE_TRACK = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the track position from onCreateItemContextMenu. -1 marks an item that is
        // not from that menu and goes to super.
        int trackNumber = item.getItemId();
        if (trackNumber == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_GROUP_SET_RINGTONE: {
                if (ringtoneAllowed) {
                    // With settings writable, it goes straight to the storage check. Otherwise the
                    // system settings page comes first, and onActivityResult continues from there.
                    if (canWriteSystemSettings()) {
                        setAsRingtoneWithPermission(REQUEST_RINGTONE, trackNumber);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, trackNumber);
                    }
                }
                return true;
            } case CONTEXT_GROUP_SET_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        setAsRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND, trackNumber);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, trackNumber);
                    }
                }
                return true;
            } case CONTEXT_GROUP_SET_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        setAsRingtoneWithPermission(REQUEST_ALARM_SOUND, trackNumber);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, trackNumber);
                    }
                }
                return true;
            } case CONTEXT_GROUP_SHARE_TRACK: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackNumber);
                        if (item1 != null) {
                            // The description is wrapped in listening_to, so the station fallback
                            // below applies only if that wrapping gives empty text.
                            String filterText = describeTrack(item1);
                            if (filterText.length() == 0) {
                                filterText = getString(com.fendanor.ghostsoundsoffline.R.string.listening_to,
                                    StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, filterText);
                        } else {
                            Toast.makeText(this, com.fendanor.ghostsoundsoffline.R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.fendanor.ghostsoundsoffline.R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            } case CONTEXT_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackNumber);
                    if (currentItem != null) {
                        currentItem.type.isLiveStream();
                        // Storing the item and then showing the progress dialog starts the lookup
                        // in onPrepareDialog.
                        pendingItem = currentItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            } case CONTEXT_GROUP_PLAY_CACHED_TRACK: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackNumber);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so it
                        // does not match an earlier one that has different extras.
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String title = item1.title;
                        Intent playIntent = new Intent("com.fendanor.ghostsoundsoffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", trackNumber);
                        playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
                        if (p != null) {
                            playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio567357_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TITLE", title);
                        }
                        // The load intent travels with the play intent as a PendingIntent, for use
                        // by the audio service.
                        Intent loadIntent = Audio567357_PlaylistManager.createLoadIntent(this,
                                "Audio567357_playlist.json");
                        playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this,
                                    com.fendanor.ghostsoundsoffline.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // When the cache service is bound the download starts directly. Otherwise
                        // a DOWNLOAD intent carries the same URI and the autoplay intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item1.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI",
                                            item1.uri);
                            downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                            startService(downloadIntent);
                        }
                        String eventAction = getAnalyticsEventName();
                        String eventLabel = getActivityTitleForAnalytics();
                    }
                }
                return true;
            } case CONTEXT_GROUP_DOWNLOAD_TRACK: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackNumber);
                    // Only downloadable items that are not live streams are queued.
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item1.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI",
                                            item1.uri);
                            downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            } case CONTEXT_GROUP_CANCEL_DOWNLOADING_TRACK: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(trackNumber);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                return true;
            } case CONTEXT_GROUP_PLAY_TRACK:
              case CONTEXT_GROUP_PLAY_STREAM: {
                playTrack(trackNumber);
                String eventAction = getAnalyticsEventName();
                String eventLabel = getActivityTitleForAnalytics();
                return true;
            } case CONTEXT_GROUP_PAUSE_TRACK: {
                // Pause and stop act only on the row the service is currently on in this same
                // playlist.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            } case CONTEXT_GROUP_STOP_TRACK: {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            } case CONTEXT_GROUP_RESTART_TRACK: {
                // For the current track it seeks to 0 and resets the cached progress. For any
                // other track only the cached progress is reset, which needs the cache service.
                // The list is redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean refreshAdapter = false;
                    boolean validTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber);
                    if (validTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackNumber), 0);
                        }
                        refreshAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackNumber), 0);
                        refreshAdapter = true;
                    }
                    if (refreshAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            } case CONTEXT_GROUP_DELETE_TRACK: {
                // Deletes the cached copy directly when the cache service is bound, or sends a
                // DELETE intent to that service otherwise.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackNumber);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item1.uri);
                        } else {
                            Intent clearIntent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            clearIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI",
                                            item1.uri);
                            startService(clearIntent);
                        }
                    }
                }
                return true;
            } default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is stopped when leaving while playing, but only if the rotation is unchanged
        // since onCreate. A rotation gives a new rotation value, so playback continues across it.
        if (audioService != null && audioService.isPlaying()) {
            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (displayRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        saveListPosition();
        // Clears the recreation marker that onRetainCustomNonConfigurationInstance set.
        configChanging = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Binds the audio service with the START action unless a bind is already done or pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.fendanor.ghostsoundsoffline.soundboard.action.START",
                null, this, SoundboardService.class);
            intent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when absent, and onStop clears the fields after
        // unregistering, so starts and stops stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fendanor.ghostsoundsoffline.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter();
            setRingtoneFilter.addAction("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.fendanor.ghostsoundsoffline.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter();
            playlistFilter.addAction("com.fendanor.ghostsoundsoffline.Audio567357.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fendanor.ghostsoundsoffline.Audio567357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fendanor.ghostsoundsoffline.Audio567357.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fendanor.ghostsoundsoffline.Audio567357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fendanor.ghostsoundsoffline.Audio567357.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist on the way out, unless the manager is busy with another
        // operation.
        if (playlistExpandable && !Audio567357_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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
		// Drops the cached title view and seek bar, so they are looked up again afterwards.
		trackTitleView = null;
		seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Every key here is read back in onCreate. The dialog's scroll offset is captured only
        // while the track info dialog is showing.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(
                    com.fendanor.ghostsoundsoffline.R.id.scrollview);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingRequestType", pendingTrackIndex);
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
    protected void onUserLeaveHint() {
        // Leaving with the home key or a similar action stops playback, unless the activity is
        // being recreated.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a recreation so onDestroy and onUserLeaveHint leave playback running.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // Stops playback unless the activity is being recreated, then cancels any info lookup and
        // drops references held by this instance.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeMenuItem = menu.findItem(com.fendanor.ghostsoundsoffline.R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu menuGroup = repeatModeMenuItem.getSubMenu();
            if (menuGroup != null) {
	            // Checks the submenu entry matching the current repeat mode. OFF, or any other
	            // mode, checks repeat_mode_off.
	            Playlist.RepeatMode repeatMode = getRepeatMode();
	            int id = com.fendanor.ghostsoundsoffline.R.id.repeat_mode_off;
	            switch (repeatMode) {
	            	case ONE_TRACK: {
		            	id = com.fendanor.ghostsoundsoffline.R.id.repeat_mode_single;
	            		break;
	            	}
	            	case ALL_TRACKS: {
		            	id = com.fendanor.ghostsoundsoffline.R.id.repeat_mode_all;
	            		break;
	            	}
	            	default: {
	            		break;
	            	}
	            }
                MenuItem itemToSelect = menuGroup.findItem(id);
                if (itemToSelect != null) {
                    itemToSelect.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // For manager-driven playlists the ads are reset, and the list is refreshed based on the
        // manager's stored status. EXPANDED expands again, SAVED reloads with a 24-hour maximum
        // age, and any other status changes nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio567357_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int index) {
        // A swatch of -1 leaves the stored swatch unchanged.
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

}
