package com.garnevia.laguiwanfalsoffline;

public class LoadedTrack extends TrackInfoData {
}
