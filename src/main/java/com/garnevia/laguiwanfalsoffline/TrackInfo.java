package com.garnevia.laguiwanfalsoffline;

/** A track's embedded tags. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
