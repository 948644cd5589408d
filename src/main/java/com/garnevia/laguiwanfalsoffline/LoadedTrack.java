package com.garnevia.laguiwanfalsoffline;

/** The figures that ShoutcastInfoTask loaded for a live stream. */
public class LoadedTrack extends TrackInfoData {
}
