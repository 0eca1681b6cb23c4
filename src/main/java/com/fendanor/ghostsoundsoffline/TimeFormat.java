package com.fendanor.ghostsoundsoffline;

import java.util.Locale;

/**
 * Formats playback times.
 */
public class TimeFormat {

    /**
     * Milliseconds as "m:ss"; "0:00" for an unknown (negative) time.
     */
    public static String format(int millis) {
        // Partial seconds are dropped and minutes grow past 59: 3725999 gives "62:05".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
