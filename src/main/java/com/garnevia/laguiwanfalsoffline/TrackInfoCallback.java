/*
 * One method hands a caller the stream server's figures as a TrackInfoData.
 */
package com.garnevia.laguiwanfalsoffline;

public interface TrackInfoCallback {
    void onTrackInfo(TrackInfoData info);
}
