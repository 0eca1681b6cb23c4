package com.fendanor.ghostsoundsoffline;

/**
 * Told the tags of a file, on the UI thread.
 */
public interface TrackInfoCallback {

    /**
     * @param info the file's tags, or null when it has none or they could not be read
     */
    void onTrackInfo(TrackInfo info);

    /**
     * Empty by default, so a callback that ignores failures need not override it.
     */
    default void onError(Exception e) {
    }
}
