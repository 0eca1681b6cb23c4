package com.fendanor.ghostsoundsoffline;

import android.content.Context;

/**
 * Playback preferences; the app's own player is the only one.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        // Always STREAM, whatever the context or settings.
        return PlayerType.STREAM;
    }
}
