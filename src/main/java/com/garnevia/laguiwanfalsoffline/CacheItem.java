package com.garnevia.laguiwanfalsoffline;

/** One track's cache entry (thin until the cache issue lands). */
public class CacheItem {
    public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    public String fileName;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
