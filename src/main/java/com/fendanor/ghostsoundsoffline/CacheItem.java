package com.fendanor.ghostsoundsoffline;

/**
 * One entry of the cache index: the sound's state, whether it is kept offline (pinned), the name
 * of its downloaded file in the cache directory ("" = none) and the progress its callers store.
 */
public class CacheItem {

    /**
     * Stored and sent by name().
     */
    public enum CacheState {
        /**
         * Entries are stored and sent by name, so renaming a constant breaks entries already
         * stored or sent.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean pinned;
    /**
     * Never null on a new item; the empty string marks an item with no downloaded file.
     */
    public String fileName = "";
    public int progress;

    /**
     * A new item with state NONE, not pinned and no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
