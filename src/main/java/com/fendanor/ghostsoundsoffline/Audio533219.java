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
 * Passes itself three times to the PlaylistAdapter built in refreshList, so row clicks and row
 * context menus come back to onItemClick and onCreateItemContextMenu here.
 */
public class Audio533219 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable hands it
     * this activity with the "material" key.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Set from the binder in audioServiceConnection and cleared in onDestroy; most playback paths
     * test it for null because no command can be sent before the bind completes.
     */
    private AudioService audioService;
    /**
     * Each of the three receiver fields is created and registered in onStart only while it is
     * null, and unregistered and set back to null in onStop, so the null test keeps a receiver
     * from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's connect and disconnect callbacks.
     */
    private boolean cacheServiceBound;
    /**
     * When non-null, the context-menu download, queue, cancel, reset and delete actions call it
     * directly; when null, download, queue and delete fall back to intents sent to
     * AudioCacheService, while cancel and progress reset do nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Taken in onCreate; all receiver registration goes through it, so the broadcasts handled here
     * stay inside the app's own process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop; its loop checks isCancelled before each item, so it stops
     * at the next item.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of track info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset, so both depend on the dialog having been
     * created once.
     */
    private View trackInfoView;
    /**
     * Saved under and restored from the "LastBad7Html" key; isNewStatus treats a uri equal to it
     * as not new, which sends a live stream straight to empty metadata instead of starting a
     * lookup.
     */
    volatile String lastBadHtml;
    /**
     * The lookup behind progress dialog 3; it is cancelled when that dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Item whose details dialog 3 will fetch; context-menu group 6 sets it before showDialog(3),
     * and it survives recreation under the "GettingTrackInfo" key, which also marks the track info
     * as already showing in onCreate.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The trackInfo strings hold the text of dialog 2 so the dialog can be rebuilt from the saved
     * bundle after recreation; a null or empty string hides its section in onPrepareDialog.
     */
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoTitle;
    /**
     * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; a true value read back in
     * onCreate makes an expandable playlist load with a maximum age of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not chosen yet; onCreate replaces it with StationNames.getDefaultIndex.
     */
    int listeningToTextId = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * Must be set before playTrack, onClick or any context action reads its adapter; onCreate
     * assigns it right after super.onCreate.
     */
    protected RecyclerView recyclerView;
    /**
     * Whether the tracks come through the playlist manager rather than straight from resources; it
     * gates saving in onStop and reloading in onRestart, and is kept across recreation under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoplay index is waiting, track 0 starts once the service connects or the
     * list refreshes; both paths clear it after use.
     */
    private boolean playFirstOnConnect;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. On a configuration
     * change the calls run onPause, onStop, the retain callback, then onDestroy, so onDestroy sees
     * true and leaves playback running; on a real exit it stays false and playback is stopped.
     */
    private boolean configChanging;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and left null when no refresh is
     * needed, so the progress helpers must test it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu exists, so onCreateOptionsMenu can replay
     * it; saved as "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * Read in onCreateOptionsMenu to decide whether the refresh item stays; true whenever the
     * playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * The playlist shown in the list; replaced whole when the manager broadcasts a loaded or
     * expanded playlist, and swapped for the service's own instance when the service connects
     * holding the same playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingService;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Last text put into the track title view, saved under "StatusText" so onCreate can show it
     * again.
     */
    private String statusText;
    /**
     * Together with pendingItemIndex this records which sound type (1 ringtone, 2 notification, 3
     * alarm) and which track index a permission flow is for; -1 means none, and every end of the
     * flow resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by setRepeatMode so a new message replaces the text of the shown toast instead of
     * stacking another one.
     */
    private Toast toast = null;
    private int unusedFlagA = -536870913;
    private int unusedFlagB = -536870913;
    /**
     * audioServiceConnected is true only between the connect callback and a disconnect or onStop;
     * serviceBindRequested is true from bindService until unbind or disconnect, so onStart and
     * playTrack never bind twice and onStop unbinds only when a bind was made.
     */
    private boolean audioServiceConnected = false;
    private boolean serviceBindRequested = false;
    /**
     * The allowed flags decide which context-menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the share item is forced into the action bar with its icon; when false it is
     * removed from the menu.
     */
    private boolean shareInActionBar = true;
    private boolean blinkOn = false;
    /**
     * Built while the activity is constructed, so it is tied to that thread's looper and every
     * runnable posted through it runs there.
     */
    private final Handler uiHandler = new Handler();
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference; a null from get() is
            // covered by the test just below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceConnected = true;
            // Three cases follow: a service with no tracks takes this playlist; a service already
            // holding the same playlist is kept and the activity adopts the service's instance so
            // the list shows its position; a service holding a different playlist is left
            // untouched.
            if (playlist != null && audioService != null) {
                // This local shadows the playlist field, hence the Audio533219.this qualifier on
                // the field below.
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio533219.this.playlist);
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                } else if (Audio533219.this.playlist.isSamePlaylist(playlist)) {
                    Audio533219.this.playlist = playlist;
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // An autoplay index from the launching intent wins over playFirstOnConnect; both
                // are cleared after use so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Both flags are reset so the next onStart binds again.
            audioServiceConnected = false;
            serviceBindRequested = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The current file is set on the cache service before this activity's own cache file
            // is merged in.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio533219_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingService = null;
        }
    };
    /**
     * Each run flips currentTimeView between VISIBLE and INVISIBLE, using blinkOn as the phase,
     * and does nothing while the view is unknown.
     */
    private BlinkTimer progressRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int alpha;
                if (blinkOn) {
                    alpha = View.VISIBLE;
                } else {
                    alpha = View.INVISIBLE;
                }
                currentTimeView.setVisibility(alpha);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Looked up lazily from R.id.time_current because the layout may lack it; every user tests it
     * for null again after the lookup.
     */
    private TextView currentTimeView;
    /**
     * Copies the service's position into the seek bar and time text, then reschedules itself on
     * the seek bar 1000 ms later only while the service is still playing, so the loop ends by
     * itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 still goes to the seek bar, but the time text shows "0:00"
                // rather than a formatted -1.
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
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Display rotation recorded at the end of onCreate; onPause compares the current rotation with
     * it.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means no autoplay.
     */
    private int autoPlayTrack = -1;

    /**
     * Last step of the sound-setting chain. The sound type doubles as the permission request code,
     * so onRequestPermissionsResult maps codes 1, 2 and 3 back to ringtone, notification and
     * alarm. With storage permission already granted the sound is set at once; otherwise
     * permission is requested, after an explaining dialog when the system says a rationale is due.
     */
    private void requestStoragePermission(int soundType, int soundIndex) {
        pendingPermissionType = soundType;
        pendingItemIndex = soundIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // One listener serves both buttons of the dialog; only BUTTON_POSITIVE goes on to
                // request the permission, anything else drops the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request), (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingPermissionType equals soundType here, since it was assigned
                            // at the top of the method.
                            ActivityCompat.requestPermissions(Audio533219.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }, (dialog) -> {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
            // Returns while the request is outstanding; the result arrives in
            // onRequestPermissionsResult, which reads pendingItemIndex to know the track.
            return;
        }
        // Example: type 2 with index 4 sets track 4 as the notification sound; a type outside 1 to
        // 3 sets nothing and still clears the pending pair.
        switch (soundType) {
            case 1:
                setAsSound(soundIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(soundIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(soundIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Opens the system screen for modifying settings for this package with request code 50;
     * onActivityResult then continues with requestStoragePermission for the stored type and index
     * if the permission is now held, or drops them otherwise.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingPermissionType = soundType;
        pendingItemIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.fendanor.ghostsoundsoffline"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                    break;
            }
        }, (dialog) -> {
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        });
    }

    /**
     * Applies the mode to the service and the local playlist when present and persists it under
     * REPEAT_MODE in the same preferences file getRepeatMode reads, so the choice outlives the
     * activity. A null or empty message skips the toast, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.fendanor.ghostsoundsoffline.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode right after this call already
                // sees the new value.
                editor.commit();
            }
        }
        if (toastMessage != null && !toastMessage.isEmpty()) {
            if (toastMessage != null && !toastMessage.isEmpty()) {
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
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMs through
     * as its maximum age. The outcome comes back as a PLAYLIST_LOADED broadcast, or
     * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.fendanor.ghostsoundsoffline.Audio533219.PlaylistManager.action.LOAD", null, this, Audio533219_PlaylistManager.class);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533219_playlist.json");
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Result callback of the lookups started in onPrepareDialog(3). It clears the pending lookup
     * at once, then through uiHandler fills the trackInfo fields, swaps progress dialog 3 for
     * details dialog 2 and marks the info as showing.
     */
    void showTrackInfo(AudioItem item, TrackMetadata trackMetadata) {
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        if (uiHandler != null) {
            uiHandler.post(() -> {
                removeDialog(3);
                String newline = System.getProperty("line.separator");
                // TrackMetadata.empty() is compared by reference, so only that exact instance
                // counts as no data; a null also takes the plain branch.
                if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                    // Example: item title "Howl" with song title "Wind" gives "Howl", two line
                    // separators, then "Wind"; an empty song title leaves just "Howl".
                    trackInfoTitle = (trackMetadata.getSongTitle().length() > 0) ?
                        (item.title + newline + newline + trackMetadata.getSongTitle()) : item.title;
                    StringBuilder builder = new StringBuilder();
                    // A non-zero status is reported as online, zero as offline; listener counts
                    // and bitrate follow, one per line.
                    if (trackMetadata.status != 0) {
                        builder.append(getString(R.string.metadata_status_online));
                    } else {
                        builder.append(getString(R.string.metadata_status_offline));
                    }
                    builder.append(newline);
                    builder.append(getString(R.string.metadata_current_listeners,
                        trackMetadata.currentListeners, trackMetadata.uniqueListeners));
                    builder.append(newline);
                    builder.append(getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners));
                    builder.append(newline);
                    builder.append(getString(R.string.metadata_max_listeners, trackMetadata.maxListeners));
                    builder.append(newline);
                    builder.append(getString(R.string.metadata_bitrate, trackMetadata.bitrate));
                    trackInfoShoutcast = builder.toString();
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are blanked, so onPrepareDialog hides those three
                // sections for every result shown here.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // Reset so the newly shown dialog starts at its top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewStatus(item.uri);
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

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers dismissal by the back key.
     */
    private void showPermissionDialog(String message, android.content.DialogInterface.OnClickListener action, android.content.DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, action)
            .setNegativeButton(android.R.string.cancel, action).setOnCancelListener(onCancel).create().show();
    }

    /**
     * A null uri counts as not new.
     */
    private boolean isNewStatus(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Builds the share text for a track. Without a title it falls back to the uri; with one it
     * appends the non-empty artist, album and year in parentheses, separated by commas, and a
     * remote item gets a space and its uri added. Example: title "Wind", no artist, album "Night",
     * year "1999" gives "Wind (Night, 1999)". The label is then passed to the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " ";
                    title = title + "(";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", ";
                            title = title + album;
                        }
                        if (hasYear) {
                            title = title + ", ";
                            title = title + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", ";
                            title = title + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    label = title.length() > 0 ? title + " " : title;
                    label = label + item.uri;
                } else {
                    label = title;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Keeps the text for saving and shows it, looking the title view up again whenever the cached
     * reference was cleared, as playTrack and onStop do.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Moves the playlist cursor first, so the chosen track is current even when the service is not
     * connected yet. Playback starts only when the adapter yields an item and the service is
     * present: the service gets this playlist, then a play intent carrying the track index, and a
     * bind is made if none is connected.
     */
    private void playTrack(int trackIndex) {
        AudioItem selectedItem = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The adapter is read from recyclerView, so this must not run before onCreate has set the
        // view.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so the next setStatusText looks the view up again.
            trackTitleView = null;
            if (!audioServiceConnected) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    // Makes the service use the newly loaded playlist, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Acts only with a connected service and a non-null new playlist; otherwise the service
        // keeps whatever it holds.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds a playlist matching the activity's old one, the
                // index search is skipped and only the playback state is carried over. Otherwise a
                // service playlist that is not the same playlist as the new one ends the method,
                // leaving the service on its own playlist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when it points at the item the
                    // service is actually on; else that item is looked up in the new list, first
                    // as an item and then by uri. Example: index 2, but the service's current
                    // track now sits at position 5 of the new list, so index becomes 5.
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
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Every path that gets here hands the service the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * True only when the service holds the same playlist as the list; AudioServiceReceiver and the
     * prev and next buttons use it to choose between commanding the service and moving the local
     * cursor.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so the permission counts
     * as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony manager counts as phone-capable; only PHONE_TYPE_NONE rules ringtones
     * out.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item as a progress indicator; while the menu is not built the flag stays
     * true so onCreateOptionsMenu can expand it later.
     */
    private void showRefreshItem() {
        progressActive = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
    }

    /**
     * Also clears any progress request still waiting for the menu.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Checks, in order, external storage mounted, a playlist, a valid index, a non-null item, not
     * a live stream, and for ringtones a phone-capable device; each failure shows its own long
     * toast, and success hands the job to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The item, its playlist folder and the sound type go to
                        // SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts reach
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    }
                }
                // Reached when the index is out of range or the playlist returns no item.
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
            Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Gives "soundboard_event".
     */
    private static String getAnalyticsEvent() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * The intent carries only the file name; the playlist itself goes to the manager through its
     * static current-playlist slot, which must be filled before the service starts. A null
     * playlist saves nothing.
     */
    private void savePlaylist() {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent("com.fendanor.ghostsoundsoffline.Audio533219.PlaylistManager.action.SAVE", null, this, Audio533219_PlaylistManager.class);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533219_playlist.json");
        Audio533219_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager an empty playlist shell with name, type, modes and owner, plus the
     * resource ids of the track arrays, and asks it to fill, expand and save the list. The result
     * returns as PLAYLIST_EXPANDED, which replaces the list and hides the progress shown at the
     * end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fendanor.ghostsoundsoffline.Audio533219.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio533219_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Same name as the playlist built from resources in onCreate.
        playlistBuilder.name = "Audio533219/playlist_973757_856181_533219";
        playlistBuilder.type = Playlist.PlaylistType.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio533219_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533219_track_files);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533219_track_titles);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533219_track_descriptions);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533219_track_types);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533219_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays until PLAYLIST_EXPANDED or an ERROR status of ERROR_EXPANDING arrives, or
        // onStop runs.
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
     * scroll position, then honours a waiting autoplay request. Without a recycler view nothing
     * happens, including the autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                this, playlist, R.layout.audio_list_row_audio533219));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the position that savePosition stored under listIndex, defaulting to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on a different playlist; a pause on this playlist is left alone. The
                // request is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Reads the persisted mode, with OFF when nothing is stored; the playlist, the service and
     * finally OFF serve as fallbacks only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.fendanor.ghostsoundsoffline.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name;
            // setRepeatMode only ever stores name() values.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Supplies the shuffle mode given to playlists built in onCreate and expandPlaylist and to
     * those the manager returns; its starting value is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex in this activity's own preferences, which
     * refreshList reads back; it runs in onPause and before a refresh.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, as with an empty list, and is
            // stored as 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other position starts that track through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Dispatches the transport buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // The service gets this playlist and a play intent for its current index, or 0 without
            // a playlist, with player type 1.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist it is told to step; otherwise only the local
            // cursor moves and the list redraws to show it.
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each press moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, starting
            // from the persisted mode, and toasts the new state.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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

    /**
     * Each entry's group id names the action and its item id carries the row position, so
     * onContextItemSelected reads both back. Positions outside the playlist get no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone entry appears only on devices with a phone type, matching the check in
        // setAsSound.
        if (ringtoneAllowed && isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id with the track index taken from the item id; an id of -1 or an
     * unhandled group goes to the base class. Groups 1 to 3 start the permission chain: the
     * write-settings screen first when that permission is missing, then storage.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            boolean eventLogged = false;
            int groupId = menuItem.getGroupId();
            Intent shareIntent = null;
            // Stays 0 unless the share case hits an error, and is only shown when no share intent
            // was built.
            int errorMessageId = 0;
            switch (groupId) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // Shares the track's label as plain text; a missing playlist or item shows an
                    // error toast instead.
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                String label = buildTrackLabel(item);
                                if (label.length() == 0) {
                                    label = getString(R.string.listening_to,
                                        StationNames.getName(this, listeningToTextId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                            } else {
                                errorMessageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMessageId = R.string.error_no_playlist;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Opens the track info flow: the item is parked in pendingTrackInfoItem and
                // onPrepareDialog(3) starts the lookup for it.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // One id is used for the play PendingIntent and a separate next() id
                            // for the load intent. Matching ids would make PendingIntent reuse one
                            // intent for the other.
                            int pendingId = IdGenerator.next();
                            Playlist playlistSnapshot = playlist;
                            String title = item.title;
                            // The play intent names the track, player type 1, the playlist id, the
                            // manager's action prefix, the title when present and a PendingIntent
                            // that reloads the playlist file, so the service can start this track
                            // once the download completes.
                            Intent playIntent = new Intent("com.fendanor.ghostsoundsoffline.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
                            if (playlistSnapshot != null) {
                                playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_ID", playlistSnapshot.id);
                            }
                            playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio533219_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TITLE", title);
                            }
                            Intent playlistIntent = Audio533219_PlaylistManager.createLoadIntent(this, "Audio533219_playlist.json");
                            playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, pendingId, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                    startService(downloadIntent);
                                }
                                eventLogged = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Queues a download without autoplay; live streams and items that are not
                    // downloadable are skipped.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(trackIndex);
                    eventLogged = true;
                    break;
                // Pause applies only when the service holds this playlist and the chosen row is
                // its current track; other rows are ignored.
                case 16: {
                    if (audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Same rule as pause: only the service's current track in this playlist can be
                // stopped from its row.
                case 17: {
                    if (audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // For the service's current track it seeks to 0 and zeroes the stored progress for
                // the row's uri when the cache service is bound; for any other row only the stored
                // progress is zeroed, and only when the cache service is bound. The list redraws
                // only if something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy of the row's uri, directly or through a DELETE intent
                // when the cache service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItem);
            }
            if (eventLogged) {
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * -1 means no color, so the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int foreColor) {
        if (backColor != -1) {
            toolbarColor = backColor;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533219_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Request code 50 is the return from the write-settings screen. If writing is now allowed and
     * a request is pending, the chain moves on to the storage permission; if not, the pending pair
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the list, restores saved state, then chooses where the playlist comes from, and
     * finally loads the ad and records the display rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio533219_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);
        if (listeningToTextId == -1) {
            listeningToTextId = StationNames.getDefaultIndex(this);
        }
        boolean showingTrackInfoAlready = false;
        // Restores the fields written by onSaveInstanceState; the keys must match exactly,
        // including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo) {
                // A restored true value or a pending lookup item both count as track info already
                // showing, which affects the load age below.
                showingTrackInfoAlready = true;
            }
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfoAlready = true;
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
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // "PendingRequestCode" holds the sound type and "PendingRequestType" the item index,
            // the same pairing onSaveInstanceState writes; swapping either side would mix the two.
            pendingPermissionType = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingRequestType", -1);
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        // When the manager is idle, an expandable playlist is loaded from its JSON file, accepting
        // a saved copy up to 86,400,000 ms (24 hours) old, or passing 0 when track info was
        // showing; a fixed playlist is built from the resource arrays and shown at once.
        if (!Audio533219_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio533219_track_types, R.array.Audio533219_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMs = showingTrackInfo || showingTrackInfoAlready ? 0L : 86400000L;
                loadPlaylist(maxAgeMs);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio533219/playlist_973757_856181_533219";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio533219_track_files,
                    R.array.Audio533219_track_titles, R.array.Audio533219_track_descriptions,
                    R.array.Audio533219_track_types);
                resourceBuilder.type = Playlist.PlaylistType.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // When the manager is already busy, its result will arrive by broadcast; on a fresh
            // start the expandable flag is computed here because no bundle supplies it, and an
            // expansion in progress shows progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio533219_track_types,
                    R.array.Audio533219_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio533219_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adView);
        // Stored for onPause, which stops playback only when the rotation is unchanged.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Keeps or removes the share and refresh items by flag, replays a progress request made before
     * the menu existed, and hands the menu to the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; refreshMenuItem stays null
        // otherwise so the progress helpers leave it alone.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns true for items handled here; anything marked unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        Intent intent;
        switch (menuItem.getItemId()) {
            // Repeat choices need a playlist; without one the item falls through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // The shuffle choices are passed on to the base class.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Saves the scroll position first so refreshList can return to it after the expanded
            // list arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Prefers the service's now-playing text while it is active, skipping the no_track
            // placeholder and appending the uri of a remote item; otherwise the playlist's current
            // track label; and as a last resort the station name chosen by listeningToTextId.
            case R.id.share:
                String label = "";
                if (audioService != null && audioService.isActive()) {
                    String stationName = audioService.getNowPlayingText();
                    if (stationName != null && stationName.length() > 0 &&
                        !stationName.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, stationName);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (label.length() > 0) {
                            label = label + " ";
                        }
                        label = label + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    label = buildTrackLabel(item);
                }
                if (label.length() == 0) {
                    label = getString(R.string.listening_to, StationNames.getName(this, listeningToTextId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            return true;
        }
    }

    /**
     * Checks the repeat submenu entry that matches the persisted mode, with the off entry as the
     * default.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeMenuItem = subMenu.findItem(repeatModeMenuItemId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds the soundboard service unless a bind is connected or already requested, then registers
     * any receiver whose field is null; onStop undoes both.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.fendanor.ghostsoundsoffline.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        // Covers state, now-playing text, position, track and error broadcasts from the audio
        // service.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.fendanor.ghostsoundsoffline.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fendanor.ghostsoundsoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Covers every outcome the playlist manager reports: loaded, not loaded, saved, expanded
        // and error.
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.fendanor.ghostsoundsoffline.Audio533219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fendanor.ghostsoundsoffline.Audio533219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fendanor.ghostsoundsoffline.Audio533219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fendanor.ghostsoundsoffline.Audio533219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fendanor.ghostsoundsoffline.Audio533219.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Stops playback when the activity pauses while the display rotation still matches the one
     * recorded in onCreate; a changed rotation leaves it playing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        savePosition();
        // Cleared here so that only a retain callback arriving after this pause can mark the
        // coming destroy as a configuration change.
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes every field onCreate reads back; the keys must stay in step with that method.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing, otherwise the
        // stored value is not written.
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingPermissionType);
        outState.putInt("PendingRequestType", pendingItemIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs when the user leaves by choice, such as with the Home key; playback stops unless a
     * configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * For an expandable playlist, continues from the manager's last status: EXPANDED triggers
     * another expansion, SAVED a load accepting a copy up to 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio533219_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless a save is already running. The bind is undone
        // whenever one was requested, connected or not.
        if (playlistExpandable && !Audio533219_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancels the cache sync so its background loop stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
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
        // View references are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Stops playback unless a configuration change is under way, cancels any track info lookup and
     * drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called only for a configuration change; setting the flag here tells onDestroy and
     * onUserLeaveHint to leave playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 3 is the indeterminate progress shown during a track info lookup; dialog 2 shows the
     * details. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and forgets its item;
                // with no lookup running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 gets its text from the trackInfo fields; dialog 3 starts the lookup for
     * pendingTrackInfoItem that later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        AudioItem item;
        switch (id) {
            case 2:
                // Each section below follows one rule: a non-empty value shows its heading, line
                // and text, an empty or null value hides all three with GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackInfoTitleTextView.setText(trackInfoTitle);
                        } else {
                            trackInfoTitleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View trackInfoArtistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoArtistHeadingView != null) {
                            trackInfoArtistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistLineView != null) {
                            trackInfoArtistLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistTextView != null) {
                            trackInfoArtistTextView.setText(trackInfoArtist);
                            trackInfoArtistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoArtistHeadingView != null) {
                            trackInfoArtistHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistLineView != null) {
                            trackInfoArtistLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistTextView != null) {
                            trackInfoArtistTextView.setVisibility(View.GONE);
                        }
                    }
                    View trackInfoAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoAlbumHeadingView != null) {
                            trackInfoAlbumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumLineView != null) {
                            trackInfoAlbumLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumTextView != null) {
                            trackInfoAlbumTextView.setText(trackInfoAlbum);
                            trackInfoAlbumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoAlbumHeadingView != null) {
                            trackInfoAlbumHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumLineView != null) {
                            trackInfoAlbumLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumTextView != null) {
                            trackInfoAlbumTextView.setVisibility(View.GONE);
                        }
                    }
                    View trackInfoYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoYearHeadingView != null) {
                            trackInfoYearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearLineView != null) {
                            trackInfoYearLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearTextView != null) {
                            trackInfoYearTextView.setText(trackInfoYear);
                            trackInfoYearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoYearHeadingView != null) {
                            trackInfoYearHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoYearLineView != null) {
                            trackInfoYearLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoYearTextView != null) {
                            trackInfoYearTextView.setVisibility(View.GONE);
                        }
                    }
                    View trackInfoShoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoShoutcastHeadingView != null) {
                            trackInfoShoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastLineView != null) {
                            trackInfoShoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastTextView != null) {
                            trackInfoShoutcastTextView.setText(trackInfoShoutcast);
                            trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoShoutcastHeadingView != null) {
                            trackInfoShoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastLineView != null) {
                            trackInfoShoutcastLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastTextView != null) {
                            trackInfoShoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View trackInfoDescriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeadingView != null) {
                            trackInfoDescriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionLineView != null) {
                            trackInfoDescriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionTextView != null) {
                            trackInfoDescriptionTextView.setText(trackInfoDescription);
                            trackInfoDescriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog is laid out;
                            // scrolling before layout would have no content height to move within.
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
                        if (trackInfoDescriptionHeadingView != null) {
                            trackInfoDescriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionLineView != null) {
                            trackInfoDescriptionLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionTextView != null) {
                            trackInfoDescriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Picks the lookup by item kind: a live stream queried by uri unless its uri is
                // not new, an asset read through its file descriptor, any other item by uri. Every
                // path ends in showTrackInfo or in an error toast.
                item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewStatus(item.uri)) {
                            pendingTrackInfoItem = item;
                            ResultListenerHolder.ResultListener receiver = new ResultListenerHolder.ResultListener() {
                                public final void onResult(TrackMetadata trackMetadata) {
                                    showTrackInfo(item, trackMetadata);
                                }
                            };
                            LiveStreamInfoTask task = new LiveStreamInfoTask(receiver);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        final AudioItem finalItem = item;
                        ResultListenerHolder.ResultListener receiver = new ResultListenerHolder.ResultListener() {
                            public final void onResult(TrackMetadata trackMetadata) {
                                showTrackInfo(finalItem, trackMetadata);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(receiver);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed, so uri "a.mp3" in
                                // folder "sounds" opens the asset "sounds/a.mp3".
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fileName = assetFolder + "/" + fileName;
                                }
                                AssetFileDescriptor assetFile = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{assetFile});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            String message = getString(R.string.error_audio_file_not_found, finalItem.uri);
                                            Toast.makeText(Audio533219.this, message, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            AudioTask task = new AudioTask(receiver);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(Audio533219.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The request code is the sound type passed by requestStoragePermission; a grant sets that
     * sound for pendingItemIndex. Whatever the result, the pending pair is cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reconciles cache entries for every playlist item with the files on disk and with the
     * service's playback state, off the main thread. The activity field must be set before
     * execute, as doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio533219 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(changed);
            }
            boolean connected = NetworkState.isConnected();
            boolean wifiAvailable = NetworkState.isWifiConnected();
            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays a different playlist, no item is treated as the current
                // one.
                AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uriString = item.uri;
                    boolean isCurrentItem = item.isSameAs(currentItem);
                    if (activity.audioCacheService.hasEntry(uriString)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                        boolean hasAudioFile = false;
                        // hasAudioFile becomes true only when connected, the entry has a file name
                        // and that file exists. A pinned entry without a file is unpinned; a
                        // DOWNLOADED entry is pinned when its file exists and reset to NONE
                        // otherwise.
                        if (cacheItem.pinned) {
                            if (connected && activity.audioCacheService != null && cacheItem.fileName != null &&
                                cacheItem.fileName.length() > 0) {
                                String audioFilePath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                File audioFile = new File(audioFilePath);
                                if (audioFile.exists()) {
                                    hasAudioFile = true;
                                }
                            }
                            if (!hasAudioFile) {
                                activity.audioCacheService.setItemPinned(uriString, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (connected && activity.audioCacheService != null && cacheItem.fileName != null &&
                                cacheItem.fileName.length() > 0) {
                                String audioFilePath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                File audioFile = new File(audioFilePath);
                                if (audioFile.exists()) {
                                    hasAudioFile = true;
                                }
                            }
                            if (hasAudioFile) {
                                activity.audioCacheService.setItemPinned(uriString, true);
                            } else {
                                activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // On Wi-Fi a QUEUED entry is queued again if the item is downloadable and
                        // not live; a PLAYING or STREAMING entry that is not the service's current
                        // track becomes STOPPED.
                        if (wifiAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.queueDownload(item.uri);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                            (!samePlaylist || !isCurrentItem)) {
                            activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // The service's current track gets STREAMING, PLAYING or PAUSED to match the
                    // service; when it is neither playing nor paused its state is left unchanged.
                    if (samePlaylist && isCurrentItem) {
                        CacheItem.CacheState cacheState;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                cacheState = CacheItem.CacheState.STREAMING;
                            } else {
                                cacheState = CacheItem.CacheState.PLAYING;
                            }
                        } else {
                            if (!activity.audioService.isPaused()) {
                                continue;
                            }
                            cacheState = CacheItem.CacheState.PAUSED;
                        }
                        activity.audioCacheService.setItemState(uriString, cacheState);
                        changed = true;
                    }
                }
            } else {
                // Without a service only the file checks run, since there is no current track to
                // compare with.
                int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uriString = item.uri;
                    if (activity.audioCacheService.hasEntry(uriString)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                        boolean hasAudioFile = false;
                        if (cacheItem.pinned) {
                            if (connected && activity.audioCacheService != null && cacheItem.fileName != null &&
                                cacheItem.fileName.length() > 0) {
                                String audioFilePath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                File audioFile = new File(audioFilePath);
                                if (audioFile.exists()) {
                                    hasAudioFile = true;
                                }
                            }
                            if (!hasAudioFile) {
                                activity.audioCacheService.setItemPinned(uriString, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (connected && activity.audioCacheService != null && cacheItem.fileName != null &&
                                cacheItem.fileName.length() > 0) {
                                String audioFilePath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                File audioFile = new File(audioFilePath);
                                if (audioFile.exists()) {
                                    hasAudioFile = true;
                                }
                            }
                            if (hasAudioFile) {
                                activity.audioCacheService.setItemPinned(uriString, true);
                            } else {
                                activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A changed cache redraws the list, unless the task was cancelled first.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this playlist, so another screen's
     * playback never moves this list or seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            RecyclerView.Adapter adapter = null;
            if ("com.fendanor.ghostsoundsoffline.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.STATE");
                intent.getIntExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 0);
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fendanor.ghostsoundsoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and the time text both take the broadcast position, with 0 when
                    // the extra is absent.
                    int seekPosition = intent.getIntExtra("com.fendanor.ghostsoundsoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormat.format(seekPosition));
                    }
                }
            } else if ("com.fendanor.ghostsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.fendanor.ghostsoundsoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fendanor.ghostsoundsoffline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Applies the manager's results to the list: a loaded or expanded playlist replaces the
     * current one, a failed load starts an expansion, and an expansion error ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fendanor.ghostsoundsoffline.Audio533219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncService = false;
                // Decided before the playlist field is replaced, so the test compares the service
                // with the old list; afterwards it would compare with the new one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    syncService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio533219_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The persisted repeat and shuffle modes override whatever the loaded file
                    // held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is written back through savePlaylist; the expanded branch
                    // below skips this because the expand intent asked the manager to save.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.fendanor.ghostsoundsoffline.Audio533219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from resources by
                // expansion.
                expandPlaylist();
            } else if ("com.fendanor.ghostsoundsoffline.Audio533219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    syncService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio533219_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshItem();
            } else if ("com.fendanor.ghostsoundsoffline.Audio533219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fendanor.ghostsoundsoffline.Audio533219.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status text that is not a
                    // PlaylistStatus name; only ERROR_EXPANDING changes the screen, by ending the
                    // progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }

    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts that SetRingtoneService
     * sends after setAsSound starts it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fendanor.ghostsoundsoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

}
