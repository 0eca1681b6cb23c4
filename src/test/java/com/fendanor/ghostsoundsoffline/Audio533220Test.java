/*
 * Drops the first player's connection and puts a fresh SoundboardService behind the next bind. It
 * then checks that leaving and returning hands the screen's five tracks to that new player.
 */
package com.fendanor.ghostsoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What Audio533220 does that the other soundboards' tests don't reach.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio533220Test {

    @Test
    public void afterThePlayerDiedTheNextStartBindsTheNewOne() {
        ScreenDriver<Audio533220> driver = new ScreenDriver<>(Audio533220.class, SoundboardService.class);
        ComponentName name = new ComponentName(driver.app, SoundboardService.class);
        // Reports a disconnect on the connection the screen bound during setup, as the system does
        // when the service's process dies.
        shadowOf(driver.app).getBoundServiceConnections().get(0).onServiceDisconnected(name);
        AudioService newPlayer = Robolectric.buildService(SoundboardService.class).create().get();
        // From here on, any bind to this component receives the new player's binder.
        shadowOf(driver.app).setComponentNameAndServiceForBindService(name, newPlayer.onBind(null));

        driver.controller.pause().stop().restart().start().resume();
        driver.runServices();
        assertEquals(5, newPlayer.getPlaylist().size());
    }
}
