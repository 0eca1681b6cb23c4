package com.fendanor.ghostsoundsoffline;

import static org.junit.Assert.assertEquals;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio597959 tints its repeat indicator with the theme's primary colour while all tracks repeat.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio597959Test {

    @Test
    public void repeatingAllTracksShowsThePrimaryColour() {
        ScreenDriver<Audio597959> driver = new ScreenDriver<>(Audio597959.class, AudioService.class);
        ImageView repeat = (ImageView) driver.activity.findViewById(R.id.indicator_repeat);
        // Two clicks from the player's initial mode must reach ALL_TRACKS.
        repeat.performClick();
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.player.getRepeatMode());
        // An equal filter is enough, not the same object: the comparison is of colour and mode.
        assertEquals(new PorterDuffColorFilter(ThemeUtils.getColor(driver.activity, R.attr.colorPrimary),
                PorterDuff.Mode.SRC_ATOP), repeat.getColorFilter());
    }
}
