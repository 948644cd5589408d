/*
 * Receives the tags that MetadataTask read, on the main thread.
 */
package com.garnevia.laguiwanfalsoffline;

public interface MetadataCallback {
    void onMetadata(TrackInfo trackInfo);
}
