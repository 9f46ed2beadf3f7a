/*
 * Having one method, it can be a lambda; AudioCacheMap calls it after releasing its lock.
 */
package com.eldatix.sudaisquranoffline;

/**
 * Told of every status that is set on an entry of the cache.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
