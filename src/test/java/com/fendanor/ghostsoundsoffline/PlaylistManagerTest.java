/*
 * Drives the Audio533205 playlist manager service directly with LOAD and EXPAND intents. It
 * catches every local broadcast the service sends and checks the first one's action, its STATUS
 * extra, the status the service stores, and the playlist it holds. Each test goes through run(),
 * which handles one intent synchronously and then idles the main looper so the queued broadcasts
 * arrive. EXPAND needs a current playlist set first, and the file it saves is what a later LOAD
 * reads back.
 */
package com.fendanor.ghostsoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio533205_PlaylistManager driven by the intents its screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are this prefix plus "action." and broadcasts are this prefix plus "broadcast.";
     * extras use the separate EXTRA prefix, which lacks the screen name.
     */
    private static final String PREFIX = "com.fendanor.ghostsoundsoffline.Audio533205.PlaylistManager.";
    private static final String EXTRA = "com.fendanor.ghostsoundsoffline.PlaylistManager.extra.";
    private static final String FILE = "Audio533205_playlist.json";

    /**
     * The receiver registered in setUp fills this in delivery order; run() clears it, so index 0
     * is the first broadcast of the latest intent.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // A broadcast matches only if each of its categories is in the filter, so one that carries
        // the default category still gets through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Handles the intent on the calling thread and idles the main looper so local broadcasts
     * posted there are delivered. It returns the first action without its prefix, e.g. PREFIX +
     * "broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED", and throws if nothing was broadcast.
     */
    private String run(Intent intent) {
        broadcasts.clear();
        Robolectric.buildIntentService(Audio533205_PlaylistManager.class, intent).create().handleIntent().destroy();
        ShadowLooper.idleMainLooper();
        return broadcasts.get(0).getAction().substring((PREFIX + "broadcast.").length());
    }

    private Intent load(long maxAge) {
        return new Intent(PREFIX + "action.LOAD", null, context, Audio533205_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** EXPAND as Audio533205.expandPlaylist sends it, with its empty seed list. */
    private Intent expand() {
        // EXPAND works on the current playlist, so a playlist with only a name is set first; that
        // name comes back as the expanded playlist's id.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio533205/playlist_973757_856181_533205";
        Audio533205_PlaylistManager.setCurrentPlaylist(builder.build());
        return new Intent(PREFIX + "action.EXPAND", null, context, Audio533205_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio533205_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio533205_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio533205_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio533205_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        // Nothing has written the file in this test, so the load finds none.
        assertEquals("PLAYLIST_NOT_LOADED", run(load(86400000L)));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio533205_PlaylistManager.readStatus(context));
    }

    @Test
    public void loadOfABrokenFileIsAnErrorNotAStuckLoad() throws Exception {
        try (java.io.OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{\"items\": [".getBytes());
        }
        // Even with a zero max age, the truncated JSON gives ERROR_LOADING, and the stored status
        // ends there rather than at a loading value.
        assertEquals("PLAYLIST_NOT_LOADED", run(load(0L)));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio533205_PlaylistManager.readStatus(context));
    }

    @Test
    public void expandReplacesThePlaylistEntrySavesAndLoadsBack() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio533205_track_types, R.array.Audio533205_track_files));
        // With SAVE_AFTER_EXPANDING set, the expand sends two broadcasts in order:
        // PLAYLIST_EXPANDED, then PLAYLIST_SAVED.
        assertEquals("PLAYLIST_EXPANDED", run(expand()));
        assertEquals("PLAYLIST_SAVED", broadcasts.get(1).getAction().substring((PREFIX + "broadcast.").length()));
        assertEquals(PlaylistStatus.SAVED, Audio533205_PlaylistManager.readStatus(context));
        Playlist expanded = Audio533205_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio533205/playlist_973757_856181_533205", expanded.id);
        // The resource arrays give five tracks, with the same titles in the same row order that
        // ScreenTest expects for this screen.
        assertEquals(5, expanded.size());
        assertEquals("Audio533205/sigh.wav", expanded.getUri(3));
        assertEquals("Howl", expanded.getItem(4).title);
        assertTrue(new File(context.getFilesDir(), FILE).exists());

        // Clearing the held playlist makes the next load read the file that was just saved.
        Audio533205_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", run(load(86400000L)));
        // The file is younger than the max age, so it loads as FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio533205_PlaylistManager.readStatus(context));
        Playlist loaded = Audio533205_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.id, loaded.id);
        for (int i = 0; i < expanded.size(); i++) {
            // Each item must match its counterpart at the same index, so order survives the save
            // and load.
            assertTrue(expanded.getItem(i).isSameAs(loaded.getItem(i)));
        }
    }

    @Test
    public void loadPastTheMaxAgeIsStaleButAnyAgeLoads() throws InterruptedException {
        run(expand());
        // Sleeping 20 ms makes the saved file older than the 10 ms max age below, so that load
        // reports STALE.
        Thread.sleep(20);
        assertEquals("PLAYLIST_NOT_LOADED", run(load(10L)));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The intent from createLoadIntent carries no max age and loads the same stale file.
        assertEquals("PLAYLIST_LOADED", run(Audio533205_PlaylistManager.createLoadIntent(context, FILE)));
    }
}
