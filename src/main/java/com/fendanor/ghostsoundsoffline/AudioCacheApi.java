package com.fendanor.ghostsoundsoffline;

import android.app.PendingIntent;

/**
 * What a screen asks of the sound cache (AudioCacheService). Keys are the sounds' URIs.
 */
public interface AudioCacheApi {

    void setCurrentFile(String filename);

    void loadAndMerge(String filename);

    void setItemProgress(String key, int progress);

    void setItemState(String key, CacheItem.CacheState cacheState);

    void setItemPinned(String key, boolean pinned);

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String uri);

    void cancelDownload(String uri);

    boolean deleteCached(String key);

    /**
     * Never null.
     */
    CacheItem getItem(String key);

    /**
     * An entry can exist with no downloaded file; isCached is the stricter test.
     */
    boolean hasEntry(String key);

    /**
     * In AudioCacheMap this needs a file name and the entry to be pinned or DOWNLOADED.
     */
    boolean isCached(String key);

    /**
     * The path of key's downloaded file, "" if it has none.
     */
    String getCachedPath(String key);
}
