/*
 * Declares the calls a client bound to the cache service makes on the selected cache: reading one
 * entry's state, setting its status, progress or flag, and starting, queueing or deleting a
 * download.
 */
package com.eldatix.sudaisquranoffline;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService calls on the current cache.
 */
public interface AudioCacheApi
{
    /**
     * Keys are the audio file's URI, the same key that CacheItem's map uses.
     */
    CacheItem getItem(String key);

    boolean hasEntry(String key);

    boolean isDownloaded(String key);

    String getFilePath(String key);

    void setStatus(String key, CacheItem.CacheStatus status);

    void setProgress(String key, int progress);

    void setEntryFlag(String key, boolean value);

    boolean download(String fromUri);

    boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String fromUri);

    /**
     * The listener is told of each status change on the current cache, after it is broadcast.
     */
    void setStatusListener(StatusListener listener);
}
