package com.garnevia.laguiwanfalsoffline;

import android.os.AsyncTask;

/**
 * Fetches a track's details in the background for the track info dialog: a live stream's figures
 * (ShoutcastInfoTask) or a track's embedded tags (AssetLoadTask, StreamInfoTask).
 */
public abstract class MetadataLoadTask<P, R> extends AsyncTask<P, Void, R> {

    /** The stream server has no 7.html page for the stream. */
    public static final int ERROR_PAGE_MISSING = -1;
    /** The stream server could not be reached or stopped answering. */
    public static final int ERROR_CONNECTION = -2;
    /** The page is not a list of the server's figures. */
    public static final int ERROR_NOT_A_LIST = -3;

    /** Receives a live stream's figures, or the error that kept them from loading. */
    public interface LoadCallback {
        void onLoaded(LoadedTrack loadedTrack);

        void onError(String html, int errorType);
    }
}
