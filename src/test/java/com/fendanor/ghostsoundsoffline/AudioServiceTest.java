/*
 * Runs AudioService under Robolectric without binding or starting it. Tests call onStartCommand
 * directly and advance the main looper so the fake MediaPlayer prepares and finishes sounds. setUp
 * hands over a two-track asset playlist and records each ERROR broadcast's message.
 */
package com.fendanor.ghostsoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the player does when a sound ends or can't be played.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final List<String> errors = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source reports a 2000 ms length and no preparation delay; finish() depends on
        // that length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = new Playlist("test", new ArrayList<>(Arrays.asList(
                new AudioItem("Audio533205/whisper.wav", "Whisper", null, AudioItem.TrackType.ASSET),
                new AudioItem("Audio533205/moan.wav", "Moan", null, AudioItem.TrackType.ASSET))));
        // autoStart stays false, so handing over the list starts nothing until play() is called.
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter("com.fendanor.ghostsoundsoffline.broadcast.ERROR");
        // The service adds CATEGORY_DEFAULT to every broadcast, and a filter matches only when it
        // holds all of an intent's categories. Without this line, no error would arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.fendanor.ghostsoundsoffline.extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    private void play(int index) {
        // No PLAYLIST_ID is sent, so the service keeps the list it holds and plays this index.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.fendanor.ghostsoundsoffline.extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the sound that plays run to its end. */
    private void finish() {
        // Runs 100 ms past the 2000 ms length, so the completion fires and any next track is
        // prepared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    @Test
    public void theEndOfASoundFollowsTheRepeatMode() {
        play(0);
        finish();
        assertEquals("Moan", service.getCurrentItem().title);
        finish();
        assertTrue("with repeat off the last sound ends it", service.isStopped());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // stop() left the playlist in place, so the same list can play again.
        play(0);
        finish();
        assertTrue(service.isPlaying());
        assertEquals("Whisper", service.getCurrentItem().title);

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Starts at the last index; with ALL_TRACKS, the completion wraps to index 0.
        play(1);
        finish();
        assertTrue(service.isPlaying());
        assertEquals("after the last comes the first", "Whisper", service.getCurrentItem().title);
    }

    @Test
    public void aSoundThatCantBeOpenedStopsWithAnError() {
        service.setPlaylist(new Playlist("missing", new ArrayList<>(Arrays.asList(
                new AudioItem("Audio533205/missing.wav", "Missing", null, AudioItem.TrackType.ASSET)))));
        // openFd throws before prepareAsync, so fail() runs. stop() clears the current item, and
        // exactly one ERROR broadcast goes out.
        play(0);
        assertTrue(service.isStopped());
        assertEquals(1, errors.size());
        assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void aCacheSaveLeavesTheNowPlayingNotificationShowing() {
        play(0);
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class, new Intent()
                .putExtra("com.fendanor.ghostsoundsoffline.extra.FILENAME", "audio_cache.dat")).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The saver posts under its own id, not the service's 3, so the foreground notification
        // from onPrepared must still be listed.
        assertTrue(shadowOf(manager).getAllNotifications()
                .contains(shadowOf(service).getLastForegroundNotification()));
        saver.destroy();
    }
}
