package com.fendanor.ghostsoundsoffline;

/**
 * Told of each change of a cache entry, with the entry's key and its state after the change.
 */
public interface StatusListener {
    /**
     * Called once for each change, with the entry's state after it.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
