package com.garnevia.laguiwanfalsoffline;

/**
 * Told of every status change in an AudioCacheMap, with the track uri as the key.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
