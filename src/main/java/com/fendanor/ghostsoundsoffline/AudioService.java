package com.fendanor.ghostsoundsoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays a screen's playlist with MediaPlayer, bound by the screens and commanded by the
 * {@code ...audio.action.*} intents; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PACKAGE = "com.fendanor.ghostsoundsoffline.";
    private static final String EXTRA = PACKAGE + "extra.";
    private static final String BROADCAST = PACKAGE + "broadcast.";
    private static final String CHANNEL_ID = "audio_player";
    /** Not 1 or 2: AudioCacheSaver and AudioCacheUpdater show theirs under those ids. */
    private static final int NOTIFICATION_ID = 3;

    /**
     * Playlists the playlist managers loaded, by id, for a play request that names a list the
     * service doesn't hold.
     */
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();

    /** Kind of screen that hands the playlist over: 0 audio player, 1 soundboard. */
    public int playerType;
    /** Where the next track that starts begins, in milliseconds. */
    public int resumePosition;

    private boolean autoStart;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcaster;
    /** A play request waiting for its playlist to be loaded, and the receiver that waits. */
    private Intent pendingPlay;
    private BroadcastReceiver loadedReceiver;

    /**
     * Called by a playlist manager's worker thread when it has loaded a list.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylists.put(playlist.id, playlist);
    }

    /**
     * Called by a playlist manager's worker thread when it has expanded the given list anew: a
     * loaded copy of it is out of date.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        loadedPlaylists.remove(playlist.id);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (loadedReceiver != null) {
            broadcaster.unregisterReceiver(loadedReceiver);
        }
        releasePlayer();
        super.onDestroy();
    }

    /**
     * PLAY: the track at TRACK_INDEX, or with -1 the paused track again or else the current
     * (first) one; the paused track, asked for by its index, resumes. A PLAYLIST_ID that the
     * service doesn't hold is taken from the lists the managers loaded, after firing
     * PLAYLIST_LOAD_INTENT when there is none yet.
     */
    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        boolean switched = false;
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            Playlist loaded = loadedPlaylists.get(id);
            if (loaded == null) {
                waitForPlaylist(intent);
                return;
            }
            playlist = loaded;
            switched = true;
        }
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        if (state == PlaybackState.Paused && (index == -1 && !switched || AudioItem.areSame(playlist.getItem(index), currentItem))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    private void waitForPlaylist(Intent intent) {
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        if (load == null || prefix == null) {
            return;
        }
        pendingPlay = intent;
        if (loadedReceiver == null) {
            loadedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent loaded) {
                    broadcaster.unregisterReceiver(this);
                    loadedReceiver = null;
                    Intent request = pendingPlay;
                    pendingPlay = null;
                    if (loadedPlaylists.containsKey(request.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
                        play(request);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.registerReceiver(loadedReceiver, filter);
        }
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the given track current and starts preparing it.
     */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.toString());
            return;
        }
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcastNowPlayingText();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        resumePosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + ", " + extra);
        return true;
    }

    private void fail(String message) {
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcastNowPlayingText() {
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void broadcast(Intent intent) {
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * The "now playing" notification, which opens the screen that owns the playlist.
     */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        if (playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    protected String getActionPrefix() {
        return PACKAGE + "audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    /**
     * Whether handing over a playlist starts it playing.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist; the track that is playing plays on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        if (autoStart && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isLoading() {
        return state == PlaybackState.Preparing;
    }

    /**
     * True while a current track is prepared, playing or paused.
     */
    public boolean isActive() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * True while the current track comes from the network rather than the app.
     */
    public boolean isStreaming() {
        return isActive() && currentItem.isRemote();
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    /** Position in the current track in milliseconds, -1 when none is prepared. */
    public int getCurrentPosition() {
        return isActive() ? player.getCurrentPosition() : -1;
    }

    /** Length of the current track in milliseconds, -1 when none is prepared. */
    public int getDuration() {
        return isActive() ? player.getDuration() : -1;
    }

    /** Position to carry over to a new copy of the playlist. */
    public int getPlaybackPosition() {
        return isActive() ? player.getCurrentPosition() : 0;
    }

    public int[] getPlayOrder() {
        return playlist != null ? playlist.playOrder : null;
    }

    /** The playback state's name and position, to carry over to a new copy of the playlist. */
    public Bundle getPlaylistContext() {
        Bundle context = new Bundle();
        context.putString("PlaybackState", state.name());
        context.putInt("PlaybackPosition", getPlaybackPosition());
        return context;
    }

    public void seekTo(int msec) {
        if (isActive()) {
            player.seekTo(msec);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", msec));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
