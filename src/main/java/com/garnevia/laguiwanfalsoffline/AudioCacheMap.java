package com.garnevia.laguiwanfalsoffline;

/** The cache entries of one cache file (thin until the cache issue lands). */
public class AudioCacheMap {
    public interface MapListener {
        void onFileDeleted(String url, String fileName, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    MapListener listener;
    StatusListener statusListener;

    public AudioCacheMap(MapListener listener) {
        this.listener = listener;
    }

    public void merge(AudioCacheMap other) { }
    public boolean hasItem(String url) { return false; }
    public CacheItem getItem(String url) { return CacheItem.empty(); }
    public boolean isCached(String url) { return false; }
    public CacheItem.CacheStatus getStatus(String url) { return CacheItem.CacheStatus.NONE; }
    public void setStatus(String url, CacheItem.CacheStatus status) { }
    public void setDownloaded(String url, boolean downloaded) { }
    public void setProgress(String url, int progress) { }
    public String getPath(String url) { return ""; }
    public String getFolder() { return ""; }
    public String createFileName(String url) { return ""; }
    public void setFileName(String url, String fileName) { }
}
