/*
 * Drives the Audio597959 screen with AudioService through ScreenDriver and checks what it shows.
 * One test checks the repeat indicator's tint once all tracks repeat. The other checks the artist
 * tag in the track info dialog of a saved remote file; the saved list and the fake tag are set up
 * before the screen is built.
 */
package com.fendanor.ghostsoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Audio597959 tints its repeat indicator with the theme's primary colour while all tracks repeat,
 * and shows the tags of a file in its track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio597959Test {

    @Test
    public void repeatingAllTracksShowsThePrimaryColour() {
        ScreenDriver<Audio597959> driver = new ScreenDriver<>(Audio597959.class, AudioService.class);
        ImageView repeat = (ImageView) driver.activity.findViewById(R.id.indicator_repeat);
        // Two clicks from the mode the screen starts in are expected to reach ALL_TRACKS. The mode
        // is read back from the service, not from the view.
        repeat.performClick();
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.player.getRepeatMode());
        // The filter must be SRC_ATOP with exactly the theme's primary colour for the two to be
        // equal.
        assertEquals(new PorterDuffColorFilter(ThemeUtils.getColor(driver.activity, R.attr.colorPrimary),
                PorterDuff.Mode.SRC_ATOP), repeat.getColorFilter());
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        // Runs AsyncTask work at once on the calling thread, so any task the screen starts has
        // finished before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String uri = "http://localhost/tale.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Night Crew");
        Playlist saved = new Playlist("Audio597959/playlist_973757_856181_597959", new ArrayList<>(
                Collections.singletonList(new AudioItem(uri, "A Tale", null, AudioItem.TrackType.FILE))));
        // Written before the screen is built, so the screen starts with this one-track list.
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Audio597959_playlist.json");
        ScreenDriver<Audio597959> driver = new ScreenDriver<>(Audio597959.class, AudioService.class);
        driver.longPress(0, 6);
        TextView artist = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
        assertTrue(artist.isShown());
        assertEquals("The Night Crew", artist.getText().toString());
    }
}
