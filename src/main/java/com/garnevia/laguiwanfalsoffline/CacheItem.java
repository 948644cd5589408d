package com.garnevia.laguiwanfalsoffline;

/**
 * The cache state of one track: whether its file is downloaded, the file's name in the cache
 * folder, its status and the stored playback progress.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING,
        STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    public String fileName = "";
    public int progress;

    /** A new item that is not downloaded, has no file and the status NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
