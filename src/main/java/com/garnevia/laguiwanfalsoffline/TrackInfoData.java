package com.garnevia.laguiwanfalsoffline;

/** A stream server's figures, as its 7.html page lists them. */
public class TrackInfoData {
    private static final TrackInfoData EMPTY = new TrackInfoData();

    public int currentListeners;
    /** Non-zero while the server has a source for the stream. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /** The one instance that stands for "no figures". */
    public static TrackInfoData empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
