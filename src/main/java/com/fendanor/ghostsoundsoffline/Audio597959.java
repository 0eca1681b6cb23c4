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
 * Implements View.OnClickListener for the control-bar buttons and both PlaylistAdapter listener
 * interfaces, so the adapter built in setupPlaylistView reports row taps and row context menus
 * back to this activity.
 */
public class Audio597959 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable passes it the
     * activity and the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last swatch colour from onToolbarSwatchReady that was not -1; it becomes the background of
     * the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Copy of the text last given to setTrackTitle, kept even when the title view is missing;
     * refreshPlayerUi and the service receivers compare it with the no_track string, and it is
     * saved in the instance bundle.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy; almost every
     * playback path checks it for null because taps and broadcasts can arrive before the bind
     * completes.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop, so a non-null value means it is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection; when it is null, the context-menu download and delete actions
     * start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // LocalBroadcastManager is used to listen for local broadcasts, preventing other Apps/components
    // on device from listening.
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so no cache pass outlives the started state.
     */
    private CacheSyncTask syncTask;
    /**
     * Content view of the track info dialog (id 2), inflated once in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's ScrollView; onSaveInstanceState reads it from the live view,
     * onPrepareDialog restores it with a posted scrollTo, and showTrackInfo resets it to 0 for
     * each new track.
     */
    int trackInfoScrollY;
    /**
     * The track info texts: written by showTrackInfo, carried through the saved-instance bundle
     * and shown by onPrepareDialog, which hides the heading, divider and text of any field that is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before showDialog(3), saved as a Parcelable so a
     * rebuilt activity knows a lookup was under way, and cleared when a result, error or cancel
     * arrives.
     */
    AudioItem pendingTrack;
    TrackInfoLoader metadataTask;  // task for retrieving metadata about a track
    /**
     * URI of the last live stream whose lookup reported a page that is no status page or could not
     * be parsed; isNewBadHtml makes onPrepareDialog skip the lookup for that URI. Being volatile,
     * a write from any thread is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the track resources need the playlist manager; then the
     * playlist is loaded or expanded in the background, saved in onStop and refreshed in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next setupPlaylistView or service connection starts track 0 under the
     * conditions those methods check; both clear it once handled.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null before the menu exists or when
     * needRefreshAction is false; the refresh animation expands and collapses its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh animation was asked for before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it later; it is also saved across rebuilds.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it, and onCreate
     * uses it to pass a maximum age of 0 when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist object; the service can hold a different object that
     * isSamePlaylist still treats as the same list, which is why several paths push this one back
     * to the service.
     */
    private Playlist playlist;
    private AudioCacheApi pendingMetadata;
    /**
     * Found again on every refreshPlayerUi and set to null in onStop.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Cached lazily by setTrackTitle and set to null in playTrack and onStop so the next call
     * finds it again.
     */
    private TextView trackTitleView;

    // pause and play buttons that are child views of the music_controls layout
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet chosen; onCreate replaces it with StationNames.getDefaultIndex, and share
     * text passes it to StationNames.getName when there is nothing else to share.
     */
    int themeColor = -1;
    /**
     * Pending system-sound request: 1 ringtone, 2 notification, 3 alarm, or -1 for none. The same
     * number serves as the request code of the permission request, so onRequestPermissionsResult
     * can tell the type; permissionTrackIndex holds the playlist row it applies to.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Made on the first showToast and reused, so each later message goes into the same Toast
     * object.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced by applyThemeColors; inactiveColor is derived there from
     * activeColor and the toolbar theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding marks a bindService call in flight so onStart does not bind again; onStop
     * clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context-menu actions; each one is checked both when the menu is built and
     * when an item is chosen.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blinking time display, flipped on every titleBlinker tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper;
     * showTrackInfo and the track info lookup use it to change dialogs from a posted runnable.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation when onCreate ran, or -1 when no display was returned.
     */
    private int initialRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1; whichever of
     * setupPlaylistView and onServiceConnected can play it first uses it and resets it to -1 so it
     * plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * When the bind completes, the UI is refreshed, the playlist held by the service is adopted or
     * replaced, a waiting auto-play starts and the shuffle and repeat indicators are brought into
     * line.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() { // handles actions to take when AudioService connected
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder whose serviceReference yields the AudioService;
            // any other binder type throws ClassCastException here.
            Audio597959.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio597959.this.serviceBound = true;
            Audio597959.this.refreshPlayerUi();
            // A service paused on this screen's playlist restarts the blinking time display, since
            // the blinker does not run while the activity is stopped.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // refresh playlist based on the one we got from service
            if (playlist != null && audioService != null) {
                // The service's object replaces ours when it holds the same list, so this screen
                // and the service share one current index and one order; the adapter is pointed at
                // it too.
                Playlist playlistTmp = audioService.getPlaylist();
                // When the service holds a different, non-empty playlist nothing is replaced, so
                // another screen's list keeps playing.
                if (playlistTmp != null && playlistTmp.size() != 0) {
                    if (playlist.isSamePlaylist(playlistTmp)) {
                        playlist = playlistTmp;
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        // set new playlist on recycler view
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlistTmp);
                        }
                    }
                }
                else {
                    // The service has no playlist or an empty one, so ours is handed over with
                    // resumePosition 0 and without auto-start.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                }

                // Auto-play wins over pendingRefresh, and both are cleared so a later reconnect
                // does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Make sure shuffle and repeat indicators are consistent with state of AudioService
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared here; audioService keeps its reference until
            // onDestroy.
            Audio597959.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() { // handles actions to take when AudioCacheService connected
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // Selects audio_cache.dat as the current cache file and then merges in this screen's
            // own cache file, in that order.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio597959_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingMetadata = null;
        }
    };

    // Toggles the visibility of the current time text while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The flag is applied and then flipped, so visibility alternates: a tick with
            // titleBlinkOn false hides the time and sets it true, the next tick shows it again.
            // The tick interval comes from BlinkTimer.
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Runnable for updating player seek bar once per second while audio is playing
    private Runnable progressUpdater = new Runnable () {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // getCurrentPosition returns -1 when no position is known; the bar then gets that
                // value unchanged while the text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // The runnable re-posts itself only while the service reports playing, so a pause
                // or stop ends the loop; refreshPlayerUi starts it again. Three seconds of play
                // give three updates.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title, then a parenthesised list of whichever of album,
     * artist and year are non-empty, then the URI for remote items, all put into the listening_to
     * string. For example title "T", empty album, artist "A" and year "Y" give "T (A, Y)". With no
     * title the URI alone is used; with neither, or a null item, the format receives an empty
     * string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                // No title. Show the URL instead.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeYear = year != null && year.length() > 0;

                // Commas go only between parts that are present: album with year gives "(Al, Y)",
                // year alone gives "(Y)", and with none of the three no brackets are added.
                if (includeAlbum || includeArtist || includeYear) {
                    title += " (";
                    if (includeAlbum) {
                        title += album;
                        if (includeArtist) {
                            title += ", " + artist;
                        }
                        if (includeYear) {
                            title += ", " + year;
                        }
                    } else if (includeArtist) {
                        title += artist;
                        if (includeYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (includeYear)
                            title += year;
                    }
                    title += ")";
                }

                // Append the track URL where the item asks for it.
                if (audioItem.isRemote()) {
                    // The title is never empty in this branch, so the URI always follows a space.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlaying = title;
            }
        }

        // The format string is applied on every path, including the empty-text case.
        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * Records the pending request, then takes one of three paths: with WRITE_EXTERNAL_STORAGE
     * already granted it sets the sound at once and clears the pending state; when a rationale is
     * due it shows a confirm dialog whose OK starts the system request; otherwise it asks
     * directly. ringtoneType here is the internal code 1 to 3, which also becomes the permission
     * request code.
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // showConfirmDialog gives OK and Cancel the same listener, so the
                                // button id decides what happens; anything but OK drops the
                                // pending request.
                                switch (id) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // User doesn't want to grant this permission
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // User wants to grant this permission
                                        ActivityCompat.requestPermissions(Audio597959.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User pressed back button or tapped outside of dialog
                                // Don't do what they asked to do.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }

        // If reached here then permission has already been granted
        // Continue with operation we asked permission for.
        switch (ringtoneType) {
            // Turns internal codes 1, 2 and 3 into RingtoneManager types; any other code sets
            // nothing but still clears the pending state below.
            case 1: {
                setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks Audio597959_PlaylistManager to load the saved JSON playlist; the reply comes as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. The maximum age
     * goes through unchanged; callers here pass 0 or 86,400,000 ms, which is 24 hours.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        // Start the load. Listener will handle rest.
        Intent intent = new Intent("com.fendanor.ghostsoundsoffline.Audio597959.PlaylistManager.action.LOAD", null,
                this, Audio597959_PlaylistManager.class);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", "Audio597959_playlist.json");
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Result handler for a live-stream lookup. The lookup state is cleared at once; the rest runs
     * in a runnable posted to handler, which removes the progress dialog (id 3), fills the track
     * info fields and opens the info dialog (id 2). Null or empty metadata keeps only the item's
     * title and description; otherwise the stream's song title and its listener and bitrate lines
     * are added.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata md) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (md == null || md == TrackMetadata.empty()) {
                        // Show data that we have
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        String dTitle;
                        // With item title "S" and song title "N", dTitle is "S", two line
                        // separators and "N", so a blank line sits between them; an empty song
                        // title leaves "S" alone.
                        if (md.getSongTitle().length() > 0) {
                            dTitle = audioItem.title + separator + separator + md.getSongTitle();
                        }
                        else {
                            dTitle = audioItem.title;
                        }
                        trackInfoTitle = dTitle;

                        // A non-zero md.status shows as online and zero as offline; the five lines
                        // are joined with the platform line separator into trackInfoShoutcast.
                        String listener_status = getString(md.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners_text = getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners);
                        String peak_listeners_text = getString(R.string.metadata_peak_listeners, md.peakListeners);
                        String max_listeners_text = getString(R.string.metadata_max_listeners, md.maxListeners);
                        String bitrate_text = getString(R.string.metadata_bitrate, md.bitrate);

                        String shoutcastText = listener_status + separator +
                                listeners_text + separator +
                                peak_listeners_text + separator +
                                max_listeners_text + separator +
                                bitrate_text;

                        trackInfoShoutcast = shoutcastText;
                    }
                    // Artist, album and year are blanked so values left from an earlier track do
                    // not appear for this one.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Forget the track info lookup and the track it was for
     */
    void resetTrackInfo() {
        metadataTask = null;
        pendingTrack = null;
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
     * SHUFFLE colours the button with activeColor and keeps its current image; SEQUENTIAL or any
     * other mode sets the plain shuffle icon in inactiveColor. Nothing happens when the layout has
     * no shuffle button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color = activeColor;
        if (indicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                         R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, repaints the
     * indicator, saves the mode name under PLAYLIST_MODE and shows the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = playlistMode;
            // The service's list is shuffled only if its order differs from the local list; when
            // both are the same object, the shuffle above already applies, so the list is shuffled
            // once, not twice.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !currentPlaylist.hasSameOrder(playlist))) {
                currentPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes at once, so the next toggle's getShuffleMode reads the new mode
                // back.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in activeColor,
     * and ALL_TRACKS the repeat icon tinted with the theme's colorPrimary through the one-argument
     * setColorFilter; any other value looks like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        int color = activeColor;
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service is told through its own setRepeatMode rather than by changing
     * its playlist object; the local playlist gets the mode and it is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers must switch on the button id;
     * onCancel covers the back key and taps outside the dialog.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onConfirmClick,
                                   DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, onConfirmClick)
                .setNegativeButton(android.R.string.cancel, onConfirmClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when active is true and the
     * service holds this screen's playlist. For example, with the service playing another screen's
     * list and active true, play is shown.
     */
    private void updatePlayPauseButtons(boolean active) {
        boolean play = active && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null location that differs from lastBadHtml. With lastBadHtml null and
     * location "x" it is true; with location equal to lastBadHtml it is false, and onPrepareDialog
     * then skips the network lookup.
     */
    private boolean isNewBadHtml(String trackLocation) {
        return trackLocation != null && !trackLocation.equals(lastBadHtml);
    }

    /**
     * Asks, through a confirm dialog, for permission to change system settings; OK opens the
     * system screen for this package with request code 50, and onActivityResult moves on to the
     * storage step if the permission now holds. Any other choice drops the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;

        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response!
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // User doesn't want to grant this permission
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // User wants to grant this permission
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fendanor.ghostsoundsoffline"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User pressed back button or tapped outside of dialog
                        // Don't do what they asked to do.
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    // Carries the service's current track and state over to a newly loaded playlist
    // and hands that playlist to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a connected service and a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service's list already matches ours, only the playback state is copied
                // below. When it differs from ours and is also a different list from newPlaylist,
                // the method returns without giving the service anything.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only if its item is the one the
                    // service reports as current; otherwise that item is looked up in newPlaylist,
                    // first as an item and then by URI.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // No current track or it isn't the service track, so try to look up the service track.
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            currentIndex = newPlaylist.indexOf(currentAudioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one outside newPlaylist leaves newPlaylist's own current
                    // index as it is.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist, so the first load always gives the
            // service the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored, so callers can pass an optional message directly.
     */
    private void showToast(String message) {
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
     * A swatch of -1 means take activeColor from the toolbar theme; any other value is used as is.
     * When the toolbar theme attribute is not set, the -1 case keeps the previous activeColor.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == -1) {
            // No swatch given, take the active color from the toolbar theme
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeColors(this, themeId));
            }
        }
        else {
            activeColor = swatch;
        }

        // inactiveColor starts equal to activeColor and is derived from the theme's colours only
        // when a toolbar theme exists. Play, pause, previous, next, title and both times take
        // activeColor; the shuffle and repeat indicators start in inactiveColor until their update
        // methods repaint them.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColors(this, themeId), activeColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Checks before handing off to SetRingtoneService: storage must be mounted, a playlist must
     * exist, the index must name an item, the item must not be a live stream, and a ringtone needs
     * telephony. Each failure shows its own long toast. ringtoneType must be a RingtoneManager
     * type, since the failure messages go through getSoundTypeName.
     */
    private void setSystemSound(int index, int ringtoneType) {
        // Check if SD Card mounted
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        // Can't set live stream. Show the message and return.
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    // Only a ringtone needs a phone; notification and alarm sounds pass this
                    // check.
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Must have telephony to set ringtone
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    // Start the service to set ringtone on a background thread.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the view lazily and ignores the call when the layout has no total-time view.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Makes trackIndex current locally, gives the whole playlist to the service and starts its
     * play action with the index. Nothing is sent if the adapter has no item at that index or the
     * service is not yet connected. When not bound, the same intent also binds and
     * onServiceConnected refreshes the UI; otherwise the UI is refreshed here.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the RingtoneManager ALARM, RINGTONE and NOTIFICATION types and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return typeName;
    }

    /**
     * statusText is updated even when the title view is missing, so saved state and later
     * comparisons follow what should be shown.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Has Audio597959_PlaylistManager build the playlist from the four track string arrays and
     * save it as JSON afterwards. The skeleton playlist goes through the static
     * setCurrentPlaylist, since the intent carries only resource ids and the file name. The reply
     * is PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fendanor.ghostsoundsoffline.Audio597959.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio597959_PlaylistManager.class);

        // Name, type, modes and owner class match the builder used in onCreate, so both ways of
        // making this screen's playlist start from the same settings.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio597959/playlist_973757_856181_597959";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Set the static playlist builder in the PlaylistManager class.
        Audio597959_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio597959_track_files);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio597959_track_titles);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio597959_track_descriptions);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio597959_track_types);

        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", "Audio597959_playlist.json");

        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved row and then decides on playback. An
     * auto-play index plays only if the service is stopped, or paused on a different playlist, and
     * is cleared either way; without one, pendingRefresh plays track 0 under the same test. For
     * example, with the service paused on this same list and autoPlayTrack 2, nothing plays and
     * autoPlayTrack becomes -1.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio597959));
        } else {
            // set new playlist on recycler view
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Reads the listIndex that savePlaybackState wrote, defaulting to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            // The test reads as stopped, or paused and a different list; a service that is playing
            // is never interrupted here.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                // Must set autoPlayTrack to -1 otherwise will constantly start playing the same track
                autoPlayTrack = -1;
            } else {
                if (!pendingRefresh) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingRefresh = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fendanor.ghostsoundsoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved enum name, defaulting to OFF when none is stored; Enum.valueOf throws
     * IllegalArgumentException for a stored name that is no RepeatMode constant. The playlist,
     * service and OFF fallbacks apply when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String savedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedMode);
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
     * Same pattern as getRepeatMode with PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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

    // Saves list scroll position and playback state
    private void savePlaybackState() {
        // Nothing is saved before onCreate has made the layout manager.
        if (layoutManager != null) {
            int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleItem == -1) {
                // There was no completely visible item. We show the first item in that case.
                visibleItem = 0;
            }

            // we use a shared preference to restore list scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing or not; this test
     * decides whether service broadcasts, seeking and the previous and next buttons apply to this
     * screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for writing settings, so it always counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone,
     * which hides the ringtone menu item and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without the menu item yet, only progressRunning is set, and onCreateOptionsMenu calls back
     * here once the item exists; with it, the action view expands and the flag is cleared.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        else {
            progressRunning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Rebuilds the control bar from the service. With this screen's playlist in the service, the
     * seek bar is enabled and, if the service is active, sized to the duration and set to the
     * position, with the title filled if still blank and the one-second updater restarted while
     * playing. Otherwise everything resets to 0:00 and no_track. Nothing happens when the layout
     * has no seek bar.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    // Set the max value of the seek bar to the duration of the track.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is no cached view, no text yet or the
                    // no_track placeholder, so an error message from the service stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String currentPositionStr;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentPositionStr = TimeFormat.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentPositionStr = "0:00";
                    }
                    setCurrentTimeText(currentPositionStr);

                    int totalDuration = audioService.getDuration();
                    setTotalTimeText(totalDuration != -1 ? TimeFormat.format(totalDuration) : "0:00");

                    if (audioService.isPlaying()) {
                        // If playing, start delayed seek bar updater
                        seekBar.removeCallbacks(progressUpdater);
                        // Removing the pending updater just before keeps a single loop; otherwise
                        // each refresh during playback would add another once-a-second chain.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // reset state
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. User drags seek the service only while it
                // holds this playlist, but they always move the current-time text; changes made by
                // code are ignored through fromUser.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Set things back to default state
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopTitleBlink();

            // recyclerView comes from onCreate and is not checked for null here, so the layout
            // must contain R.id.recycler.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the playlist as the manager's static current playlist before starting the SAVE intent,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent("com.fendanor.ghostsoundsoffline.Audio597959.PlaylistManager.action.SAVE", null,
                this, Audio597959_PlaylistManager.class);
        intent.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", "Audio597959_playlist.json");
        Audio597959_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stopping needs both the blinker and the time view; the view is then made visible so a stop
     * never leaves the time hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative row indexes are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A row without an item gets no track info entry but still gets the sound and
                // share entries, which report an error when chosen.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (contextRingtoneEnabled && hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (contextNotificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio597959_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        // Delegates to the shared static parentChecker with this activity and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission's settings screen. If writing
     * settings is now allowed and a request is still pending, the flow goes on to the
     * storage-permission step with the same type and row; otherwise the pending request is
     * dropped. Other codes go only to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                // User declined to allow writing settings.
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the local playlist to the service and plays its current index, or 0 without a
     * playlist; pause and stop send the service's own actions. Previous and next go through the
     * service only when it holds this playlist; otherwise they just move the local current index
     * and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
                // preferences rather than from the button.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // turn shuffling on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    // switch to sequential mode
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Switch repeat mode to the next logical one
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
                switch (repeatMode) {
                    case OFF: {
                        // Switch to repeat single track mode
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        // Switch to repeat all tracks mode
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        // Switch to repeat modes off
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                    }
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id is the playlist row set when the menu was
     * built; an item id of -1 goes to the superclass. Groups 1 to 4 and 6 come from
     * onCreateItemContextMenu, and groups 11 to 19 act on downloads, playback and saved progress.
     * Paths that return skip the analytics calls at the end; only the break paths reach them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // Dialog 3 is the progress dialog; its onPrepareDialog starts the lookup for
                    // pendingTrack.
                    pendingTrack = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (contextRingtoneEnabled) {
                    // The write-settings check comes first; the storage-permission step follows at
                    // once or after the settings screen returns through onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                return true;
            case 2:
                if (contextNotificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                return true;
            case 3:
                if (contextAlarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                return true;
            case 4:
                if (contextShareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            // Falls back to the station name chosen by themeColor when the built
                            // text is empty.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        StationNames.getName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                return true;
            case 11:
                // Download and play when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The play and load PendingIntents each get a fresh request code from
                        // IdGenerator, so neither replaces an existing PendingIntent with the same
                        // code.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries the row index, player type, playlist id, manager
                        // action prefix, an optional title and a PendingIntent that reloads the
                        // saved playlist, so AudioService can play the track once the download
                        // finishes.
                        Intent playIntent = new Intent("com.fendanor.ghostsoundsoffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio597959_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio597959_PlaylistManager.createLoadIntent(this, "Audio597959_playlist.json");
                        playIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                // The bound cache service is called directly when connected;
                                // otherwise an equivalent DOWNLOAD intent with the autoplay
                                // PendingIntent starts it.
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            break;
                        }
                        // A null PendingIntent ends the action with an error toast.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
                playTrack(itemId);
                break;
            case 16:
                // Pause and stop act only when the row is the current track of this playlist
                // inside the service; any other row returns true with no effect.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                // Rewind to the start of the track
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the service's current track the player seeks to 0 and any cached
                    // progress resets; for any other row only the cached progress resets, which
                    // needs the cache service. The list is redrawn only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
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
                return true;
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.fendanor.ghostsoundsoffline.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fendanor.ghostsoundsoffline.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the control bar from its ViewStub, connects the click listeners, sets up the list
     * and restores saved state, then gets a playlist one of two ways. Expandable track lists load
     * in the background through the playlist manager unless it is already loading or expanding;
     * other lists are built at once from resources and shown. Binding and receivers wait for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio597959_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Choose a layout and set it on the stub
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own XML instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            // Inflate the layout of the view stub
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ib;
        ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // Later code calls recyclerView.getAdapter() without a null check, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only chosen when still -1, so the default index is set once per instance.
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            permissionRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            permissionTrackIndex = savedInstanceState.getInt("PendingRequestType", -1);
        }

        // See if requested to start playing a particular track index
        Intent intent = getIntent();

        // The auto-play extra is read only on a fresh start, so rebuilding after a rotation does
        // not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared before either playlist path runs, so creation alone never starts track 0.
        pendingRefresh = false;

        // Check if there's a saved copy of the playlist
        if (!Audio597959_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist needs expanding is worked out from the track types and files
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio597959_track_types, R.array.Audio597959_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh screen accepts a saved playlist up to 86,400,000 ms (24 hours) old;
                // while the track info dialog is showing or being fetched, 0 is passed instead.
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Create default playlist using this activity's list of tracks
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio597959/playlist_973757_856181_597959";

                // fromResources returns the builder used from here on, so the assignment is kept
                // before the remaining fields are set.
                builder = builder.fromResources(this,
                        R.array.Audio597959_track_files,
                        R.array.Audio597959_track_titles,
                        R.array.Audio597959_track_descriptions,
                        R.array.Audio597959_track_types
                );

                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                setupPlaylistView();
            }
        } else {
            // While the manager is busy, this instance waits for its broadcast; on a fresh start
            // it still works out whether the refresh item is needed, and an expansion under way
            // shows the refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio597959_track_types, R.array.Audio597959_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio597959_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the volume controls to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Find the content ad layout and load an ad into it
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take colours from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog built once around trackInfoView, and both ways of closing
     * it clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog shown while a lookup
     * runs; cancelling it stops the task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; removeDialog discards the managed
                        // dialog, so its next use builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    // Creates your application's menus
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            // get reference to the item in the Options menu for Share action
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Show it in the action bar
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Set custom icon
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // remove item completely
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; a refresh asked for before the
        // menu existed (progressRunning) is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        }
        else {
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

    // Clear up any resources that can leak memory if this activity is destroyed.
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    // Handles menu item selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here, or marked unhandled, go to the superclass, and the method
        // returns false only if that also declines. The shuffle items are applied here and still
        // passed on.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // adds the URI of a remote current item; without an active service it builds text
                // from the local playlist's current item. For a remote item with no usable title,
                // only the URI is shared.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }

                // If we don't think anything is playing then specify the themed app name
                if (nowPlaying.length() == 0) {
                    String themedAppName = StationNames.getName(this, themeColor);
                    nowPlaying = getString(R.string.listening_to, themedAppName);
                }

                // Create a basic share intent, set the text to share, then start activity
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (!handled) {
                return false;
            }
        }

        return true;
    }

    /**
     * Saves the scroll row and playback fields each time the screen leaves the foreground, so
     * setupPlaylistView can restore the row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * For dialog 2 each section is filled from the trackInfo fields, with heading, divider and
     * text hidden together when a field is empty, and an empty title shows track_has_no_title. For
     * dialog 3 the lookup for pendingTrack is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the view has laid out the new
                        // text; it happens only when there is a description.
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
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Picks the lookup for the pending track: live streams query stream metadata, assets
            // read the file from the APK, and other items use AudioTask. A stream's result arrives
            // in showTrackInfo, a file's tags in Audio597959TrackInfoListener.
            final AudioItem trackItem = pendingTrack;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A stream whose last lookup reported no usable status page skips straight to
                    // showing the known data.
                    if (isNewBadHtml(trackItem.uri)) {
                        pendingTrack = trackItem;
                        ResultListenerHolder.ResultListener listener = new ResultListenerHolder.ResultListener() {
                            @Override
                            public void onResult(TrackMetadata output) {
                                showTrackInfo(trackItem, output);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // A page that is no stream status is not asked for again.
                                if (code == LiveStreamInfoTask.NOT_A_STATUS_PAGE || code == LiveStreamInfoTask.UNPARSEABLE) {
                                    // Only these two error codes mark the URI; other errors can be
                                    // tried again on the next request.
                                    lastBadHtml = uri;
                                }
                                resetTrackInfo();
                                new Audio597959ToastRunnable(Audio597959.this).run();
                            }
                        };
                        LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{trackItem.uri});
                        return;
                    }
                    // Show what we know, which is the track location.
                    showTrackInfo(trackItem, TrackMetadata.empty());
                    return;
                }

                // Non-stream items keep pendingTrack set while the listener fetches their tags.
                pendingTrack = trackItem;

                TrackInfoCallback listener = new Audio597959TrackInfoListener(this, trackItem);
                if (trackItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    metadataTask = task;
                    try {
                        // Asset paths are relative to the playlist folder when one is set: folder
                        // "f" and uri "a.mp3" open "f/a.mp3".
                        String assetPath = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                AudioTask task = new AudioTask(listener);
                metadataTask = task;
                task.execute(new String[]{trackItem.uri});
                return;
            }

            // With no pending track there is nothing to fetch, so the progress dialog is removed
            // the same way.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the shuffle and repeat submenus to show the mode currently active
        MenuItem groupItem = menu.findItem(R.id.shuffle_mode);
        if (groupItem != null) {
            SubMenu subMenu = groupItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item;

                int itemId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    // All other play modes represent shuffle on
                    itemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        groupItem = menu.findItem(R.id.repeat_mode);
        if (groupItem != null) {
            SubMenu subMenu = groupItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item;

                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are those requestStoragePermission used; a grant retries setSystemSound
     * with the stored row. A denial or an empty result array does nothing, and the pending state
     * is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Got required permission so we try the operation again.
                    setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Got required permission so we try the operation again.
                    setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Got required permission so we try the operation again.
                    setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * On return from the background an expandable playlist is refreshed: built again from
     * resources when the manager's status says EXPANDED, reloaded up to 86,400,000 ms old when
     * SAVED, and left as is otherwise.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio597959_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Records that a configuration-change instance is being kept; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog and lookup state, the refresh flags, the title text and the
     * pending permission request under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live view only while the dialog is showing; otherwise no
        // value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // remember the track info scroll position so we can scroll back to it
            View contentView = trackInfoView.findViewById(R.id.scrollview);
            if (contentView != null) {
                trackInfoScrollY = contentView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestCode", permissionRequestCode);
        savedInstanceState.putInt("PendingRequestType", permissionTrackIndex);
    }

    /**
     * Binds to AudioService unless already bound or binding, registers the three local receivers
     * that are not yet registered, and refreshes the controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.fendanor.ghostsoundsoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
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
            IntentFilter intentFilter = new IntentFilter("com.fendanor.ghostsoundsoffline.Audio597959.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fendanor.ghostsoundsoffline.Audio597959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fendanor.ghostsoundsoffline.Audio597959.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fendanor.ghostsoundsoffline.Audio597959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fendanor.ghostsoundsoffline.Audio597959.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // This usually runs before the bind completes, so on a first start it resets the controls,
        // and onServiceConnected refreshes them again once the service is known.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * syncTask, unbinds, unregisters the receivers and drops cached views so onStart begins from
     * scratch.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio597959_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Disconnect from audio service
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        stopRefreshAnimation();
    }

    /**
     * A swatchColor of -1 leaves the control bar background as it is; swatch goes on to
     * applyThemeColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatch) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered through the local broadcast manager for SetRingtoneService's RINGTONE_SET and
     * ERROR actions while the activity is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();

            if ("com.fendanor.ghostsoundsoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fendanor.ghostsoundsoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns the manager's replies into screen state: a loaded or expanded playlist replaces the
     * local one, keeps the saved repeat and shuffle modes, is synced to the service and shown.
     * NOT_LOADED falls back to expanding from resources, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();

            if ("com.fendanor.ghostsoundsoffline.Audio597959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced: true when the service
                // has no playlist or holds this same list, in which case the service is later
                // given the new object.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist newPlaylist = Audio597959_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Preserve old playlist's repeat and shuffle mode
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written straight back to the file; the expanded branch
                    // below does not save, since expandPlaylist asked the manager to save after
                    // expanding.
                    savePlaylist();

                    if (isPlaying) {
                        // Need to tell audio service about the change or it will keep using the old
                        // version of the playlist.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Make sure seek bar and playback buttons are in correct state
                    refreshPlayerUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.fendanor.ghostsoundsoffline.Audio597959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the playlist is built from resources.
                expandPlaylist();
            } else if ("com.fendanor.ghostsoundsoffline.Audio597959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Retrieve the playlist created by the service and use it in place of ours
                Playlist newPlaylist = Audio597959_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Preserve old playlist's repeat and shuffle mode
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        // Need to tell audio service about the change or it will use the old
                        // version of the playlist.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.fendanor.ghostsoundsoffline.Audio597959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fendanor.ghostsoundsoffline.Audio597959.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = broadcastIntent.getStringExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service holds this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                // Ignore notifications that aren't from our playlist.
                return;
            }

            if ("com.fendanor.ghostsoundsoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = broadcastIntent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.STATE");
                broadcastIntent.getIntExtra("com.fendanor.ghostsoundsoffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        // Clear current position of seek bar, in case it wasn't completely cleared
                        // when transitioning between tracks.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                    {
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Set position in time widget also
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Clear out old title only if it isn't showing an info message
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Pause swaps in the play button and starts the blinking time display, which
                    // Playing, Preparing and Stopped all stop again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fendanor.ghostsoundsoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = broadcastIntent.getIntExtra("com.fendanor.ghostsoundsoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.fendanor.ghostsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = broadcastIntent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Real text is blanked while the service is stopped,
                // unless the title already shows no_track or nothing, in which case the new text
                // replaces it.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // Don't update the currently playing text when we're stopped because it causes
                        // track to appear as if its still playing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.fendanor.ghostsoundsoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fendanor.ghostsoundsoffline.broadcast.ERROR".equals(action)) {
                String errorMessage = broadcastIntent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings cache states of the playlist tracks in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it; the Boolean result tells onPostExecute whether to redraw the list.
         */
        Audio597959 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Wi-Fi gates the file-existence checks below, while the general connection gates
                // the retry of queued downloads.
                boolean isWifiOn = NetworkState.isWifiConnected();
                boolean networkAvailable = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean sameAsPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem;
                    if (sameAsPlaylist) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, AudioItem.empty() is compared
                        // against each row instead, so no row counts as current.
                        currentAudioItem = AudioItem.empty();
                    }

                    int aCount = activity.playlist.size();

                    for (int trackIndex = 0; trackIndex < aCount; ++trackIndex) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem thisAudioItem = activity.playlist.getItem(trackIndex);

                        if (thisAudioItem != null) {
                            String trackPath = thisAudioItem.uri;

                            boolean isCurrentTrack = thisAudioItem.isSameAs(currentAudioItem);

                            if (activity.audioCacheService.hasEntry(trackPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackPath);
                                // Files are checked only with Wi-Fi on; without it fileExists
                                // stays false, so each pinned entry is unpinned and each
                                // DOWNLOADED entry goes to NONE.
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;

                                    if (isWifiOn) {
                                        fileExists =
                                                activity.audioCacheService != null
                                                        && cacheItem.fileName != null
                                                        && cacheItem.fileName.length() > 0
                                                        && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    }

                                    if (!fileExists) {
                                        // Mark as unavailable
                                        activity.audioCacheService.setItemPinned(trackPath, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (isWifiOn) {
                                        fileExists =
                                                activity.audioCacheService != null
                                                        && cacheItem.fileName != null
                                                        && cacheItem.fileName.length() > 0
                                                        && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    }

                                    // A downloaded file found on disk becomes pinned; either
                                    // outcome counts as a change.
                                    if (fileExists) {
                                        activity.audioCacheService.setItemPinned(trackPath, true);
                                    } else {
                                        activity.audioCacheService.setItemState(trackPath, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are sent to the download queue again only with a
                                // connection and only for downloadable items that are not live
                                // streams.
                                if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Track is queued for download. Trigger the download again.
                                    if (thisAudioItem.isDownloadable() && !thisAudioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(thisAudioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Not playing this track anymore. Update its cache state to stopped.
                                    if (!sameAsPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemState(trackPath, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The service's current track is then marked STREAMING, PLAYING or
                            // PAUSED from the service's own state; a stopped service leaves its
                            // cache state alone.
                            if (sameAsPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(trackPath, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        activity.audioCacheService.setItemState(trackPath, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(trackPath, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and play states are left
                    // alone.
                    int aCount = activity.playlist.size();

                    for (int trackIndex = 0; trackIndex < aCount; ++trackIndex) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem thisAudioItem = activity.playlist.getItem(trackIndex);

                        if (thisAudioItem != null) {
                            String trackUri = thisAudioItem.uri;

                            if (activity.audioCacheService.hasEntry(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;

                                    if (isWifiOn) {
                                        fileExists =
                                                activity.audioCacheService != null
                                                        && cacheItem.fileName != null
                                                        && cacheItem.fileName.length() > 0
                                                        && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    }

                                    if (!fileExists) {
                                        // Mark as unavailable
                                        activity.audioCacheService.setItemPinned(trackUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (isWifiOn) {
                                        fileExists =
                                                activity.audioCacheService != null
                                                        && cacheItem.fileName != null
                                                        && cacheItem.fileName.length() > 0
                                                        && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setItemPinned(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only if the task was not cancelled, something changed and the list
         * view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
