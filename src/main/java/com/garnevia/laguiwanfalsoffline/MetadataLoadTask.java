package com.garnevia.laguiwanfalsoffline;

import android.os.AsyncTask;

/** Fetches a track's details in the background (thin until the track info issue lands). */
public abstract class MetadataLoadTask<P> extends AsyncTask<P, Void, TrackInfoData> {
    public interface LoadCallback {
        void onLoaded(LoadedTrack loadedTrack);

        void onError(String html, int errorType);
    }
}
