/*
 * Stops the screen right after its start, before any player connection arrives, and checks that
 * its bind is released rather than left standing.
 */
package com.fendanor.ghostsoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Audio533219 lets go of its bind to the player whenever it asked for one.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio533219Test {

    @Test
    public void leavingBeforeThePlayerConnectsLetsGoOfTheBind() {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing idles the main looper between start and stop, so the stop comes before the
        // connection is delivered.
        Robolectric.buildActivity(Audio533219.class).create().start().stop();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
