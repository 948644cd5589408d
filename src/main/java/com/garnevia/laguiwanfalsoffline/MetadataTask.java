package com.garnevia.laguiwanfalsoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's embedded tags (artist, album, year) with MediaMetadataRetriever. The callback
 * gets the tags; when the track cannot be read, the failure runnable runs instead. Both run on
 * the main thread.
 */
public abstract class MetadataTask<P> extends MetadataLoadTask<P, TrackInfo> {
    private final MetadataCallback callback;
    private final Runnable failure;

    protected MetadataTask(MetadataCallback callback, Runnable failure) {
        this.callback = callback;
        this.failure = failure;
    }

    /** Points the retriever at the track; throws a RuntimeException when it cannot be read. */
    protected abstract void setDataSource(MediaMetadataRetriever retriever, P source);

    /** Called when the read is over, read or not. */
    protected void close(P source) {
    }

    @Override
    protected TrackInfo doInBackground(P... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, params[0]);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // The tags are already read.
            }
            close(params[0]);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null) {
            callback.onMetadata(info);
        } else {
            failure.run();
        }
    }
}
