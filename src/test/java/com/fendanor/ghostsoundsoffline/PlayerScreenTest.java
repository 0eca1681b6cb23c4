/*
 * Runs the same user-level checks on every player screen listed in screens(), each given its five
 * track titles in list order, through a ScreenDriver bound to AudioService. Track info lookups are
 * queued in lookups and run only in finishLookups, so a test can look at the screen between the
 * request and the answer. Each click is followed by runServices so the player has acted on it
 * before the asserts.
 */
package com.fendanor.ghostsoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The audio player screens, each driven as a user does.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Titles must follow each screen's track order, since the tests index them by row.
        return Arrays.asList(new Object[][]{
                {Audio597966.class, new String[]{"Music Box", "Organ", "Lullaby", "Chimes", "Harp"}},
                {Audio597959.class, new String[]{"Static", "Signal", "Broadcast", "Numbers", "Interference"}},
                {Audio607465.class, new String[]{"The Lantern", "The Old Well", "The Last Train", "The Attic", "The Fog"}},
        });
    }

    private final Class<? extends Activity> screen;
    private final String[] titles;
    /**
     * AsyncTask work held back by the executor override until finishLookups runs it.
     */
    private final List<Runnable> lookups = new ArrayList<>();
    private ScreenDriver<? extends Activity> driver;

    public PlayerScreenTest(Class<? extends Activity> screen, String[] titles) {
        this.screen = screen;
        this.titles = titles;
    }

    @Before
    public void setUp() {
        // Track info lookups wait until the test lets them run.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        // Built after the override, so lookups started while the screen sets up are held too.
        driver = new ScreenDriver<>(screen, AudioService.class);
    }

    private void click(int id) {
        driver.activity.findViewById(id).performClick();
        driver.runServices();
    }

    private void finishLookups() {
        // Copies and clears first, so lookups started while these run go into the emptied list for
        // a later call instead of altering the list being iterated; idling then delivers their
        // results.
        List<Runnable> running = new ArrayList<>(lookups);
        lookups.clear();
        running.forEach(Runnable::run);
        driver.idle();
    }

    private String text(int id) {
        return ((TextView) driver.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tapPlaysTheTrackAndShowsIt() {
        driver.tap(1);
        assertEquals(AudioService.PlaybackState.Playing, driver.player.getPlaybackState());
        assertEquals(titles[1], text(R.id.track_title));
        // The playing row is marked activated, and the pause button takes the place of play.
        assertTrue(driver.row(1).isActivated());
        assertTrue(driver.activity.findViewById(R.id.pause).isShown());
        assertFalse(driver.activity.findViewById(R.id.play).isShown());
    }

    @Test
    public void pauseAndPlayResumeTheTrack() {
        driver.tap(0);
        // Playing 500 ms before the pause means a position of at least 500 after play proves a
        // resume, since a restart would begin at 0.
        driver.play(500);
        click(R.id.pause);
        assertTrue(driver.player.isPaused());
        assertTrue(driver.activity.findViewById(R.id.play).isShown());
        click(R.id.play);
        assertTrue(driver.player.isPlaying());
        assertTrue("resumed, not started again", driver.player.getCurrentPosition() >= 500);
    }

    @Test
    public void nextAndPrevChangeTheTrack() {
        driver.tap(0);
        // From track 0, next gives track 1; prev twice then gives 0 and wraps to the last title,
        // index 4 of five.
        click(R.id.next);
        assertEquals(titles[1], driver.player.getCurrentItem().title);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(titles[titles.length - 1], driver.player.getCurrentItem().title);
        assertTrue(driver.player.isPlaying());
    }

    @Test
    public void seekBarAndTimesFollowThePosition() {
        driver.tap(0);
        // 1100 ms is 1 whole second, shown as 0:01; the track's 2000 ms shows as 0:02 and is also
        // the seek bar's max, so the bar counts milliseconds.
        driver.play(1100);
        SeekBar seekBar = (SeekBar) driver.activity.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:02", text(R.id.time_total));
    }

    @Test
    public void indicatorsToggleTheModesAndShowThem() {
        driver.tap(0);
        ImageView shuffle = (ImageView) driver.activity.findViewById(R.id.indicator_shuffle);
        // The unlit filter, compared against later filters to tell on from off.
        Object off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.player.getShuffleMode());
        assertNotEquals(off, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, driver.player.getShuffleMode());
        assertEquals(off, shuffle.getColorFilter());

        ImageView repeat = (ImageView) driver.activity.findViewById(R.id.indicator_repeat);
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; ONE_TRACK swaps the icon, and
        // ALL_TRACKS shows the plain icon but lit.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.player.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.player.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertNotEquals(off, repeat.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, driver.player.getRepeatMode());
        assertEquals(off, repeat.getColorFilter());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() {
        driver.longPress(1, 6);
        // A dialog is already showing before the lookup runs; after the lookup, the latest dialog
        // is the info dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        finishLookups();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(titles[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(info.findViewById(R.id.description_text).isShown());
        assertFalse("no stream status for a file", info.findViewById(R.id.shoutcast_text).isShown());
    }

    @Test
    public void repeatAndShuffleItemsSetAndTickTheModes() {
        driver.tap(0);
        driver.option(R.id.repeat_mode_all);
        driver.option(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.player.getShuffleMode());
        // Modes are stored in this preferences file as enum names, under REPEAT_MODE and
        // PLAYLIST_MODE.
        SharedPreferences prefs = driver.app.getSharedPreferences(
                "com.fendanor.ghostsoundsoffline.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertTrue(driver.menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(driver.menu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void theSoundPlaysOnWhenTheScreenIsLeftAndComesBackMarked() {
        driver.tap(3);
        // The screen is paused and stopped while the track keeps playing in the service.
        driver.controller.pause().stop();
        driver.play(500);
        assertTrue(driver.player.isPlaying());
        // Returning to the screen binds again; runServices lets the screen catch up with the
        // player before the checks.
        driver.controller.restart().start().resume();
        driver.runServices();
        assertTrue(driver.player.isPlaying());
        assertEquals(titles[3], text(R.id.track_title));
        assertTrue(driver.row(3).isActivated());
    }

    @Test
    public void aFailedStreamLookupClosesTheProgressAndIsNotAskedAgain() throws Exception {
        // An array so the handler lambda can count the requests.
        int[] asked = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked[0]++;
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            // A saved list with a live stream, which the screen loads at its start.
            String name = screen.getSimpleName();
            // For Audio597966 the list is named Audio597966/playlist_973757_856181_597966, as
            // substring(5) drops the first five characters, and it is saved to
            // Audio597966_playlist.json.
            Playlist saved = new Playlist(name + "/playlist_973757_856181_" + name.substring(5),
                    new ArrayList<>(Collections.singletonList(new AudioItem("http://127.0.0.1:"
                            + server.getAddress().getPort() + "/;stream.mp3", "Ghost Radio", null, AudioItem.TrackType.STREAM))));
            new Playlist.PlaylistLoader(saved).save(driver.app, name + "_playlist.json");
            // A new driver, so the screen starts afresh and loads the saved list.
            driver = new ScreenDriver<>(screen, AudioService.class);

            driver.longPress(0, 6);
            finishLookups();
            // Exactly one request is made and answered 404; the dialog is removed and a toast
            // reports the failure.
            assertEquals(1, asked[0]);
            // Robolectric's removeDialog forgets the dialog without closing it.
            assertNull(shadowOf(driver.activity).getDialogById(3));
            assertEquals(driver.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

            // A second long press must not ask the server again, and the info then shows the
            // item's own title.
            driver.longPress(0, 6);
            finishLookups();
            assertEquals(1, asked[0]);
            assertEquals("Ghost Radio", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void trackInfoAskedForBeforeARotationIsShownAfterIt() {
        // The lookup is requested before the recreation and is still queued when the new activity
        // shows dialog 3.
        driver.longPress(0, 6);
        driver.controller.recreate();
        // Android shows a managed dialog again after recreation, before the list is loaded;
        // Robolectric leaves that out.
        driver.controller.get().showDialog(3);
        // The lookup finishes only after the recreation, and the new screen must still show its
        // result, the title of row 0.
        finishLookups();
        driver.runServices();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(titles[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }
}
