package com.garnevia.laguiwanfalsoffline;

/** A stream server's figures (thin until the track info issue lands). */
public class TrackInfoData {
    private static final TrackInfoData EMPTY = new TrackInfoData();

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public static TrackInfoData empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return "";
    }
}
