/*
 * Holds one audio file's cache state as mutable public fields, which AudioCacheMap guards with its
 * lock.
 */
package com.eldatix.sudaisquranoffline;

/**
 * One entry of an AudioCacheMap: the state of one audio file, keyed in the map by its URI.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public CacheStatus status = CacheStatus.READY;
    public int progress;
    public boolean downloaded;
    /**
     * Empty, not null, when no file is set.
     */
    public String filePath = "";

    /**
     * An item for a key that the map does not hold.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
