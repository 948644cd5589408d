package com.garnevia.laguiwanfalsoffline;

/** What AudioCacheService offers its clients (thin until the cache issue lands). */
public interface AudioCacheApi {
}
