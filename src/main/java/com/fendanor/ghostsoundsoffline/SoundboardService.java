package com.fendanor.ghostsoundsoffline;

/**
 * The player of the soundboard screens: AudioService under the {@code ...soundboard.action.*}
 * actions.
 */
public class SoundboardService extends AudioService {

    @Override
    protected String getActionPrefix() {
        // Intents for this player use actions beginning with this prefix.
        return "com.fendanor.ghostsoundsoffline.soundboard.action.";
    }
}
