package com.fendanor.ghostsoundsoffline;

/**
 * How sounds are played: streamed by the app's own player.
 */
public enum PlayerType {
    /**
     * The only value, so every player-type check finds STREAM.
     */
    STREAM
}
