package com.garnevia.laguiwanfalsoffline;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache. Keys are track uris.
 */
public interface AudioCacheApi {
    boolean download(String fromUri);
    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);
    boolean deleteFromCache(String fileName);
    CacheItem getItem(String url);
    boolean hasItem(String url);
    boolean isCached(String url);
    void setDownloaded(String url, boolean value);
    void setProgress(String url, int value);
    void setStatus(String url, CacheItem.CacheStatus value);
    String getPath(String url);
}
