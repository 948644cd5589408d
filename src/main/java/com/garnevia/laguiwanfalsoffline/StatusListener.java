package com.garnevia.laguiwanfalsoffline;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
