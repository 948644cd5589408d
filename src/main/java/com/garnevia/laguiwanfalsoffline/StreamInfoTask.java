package com.garnevia.laguiwanfalsoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the embedded tags of a track that is neither an asset nor a live stream; executed with its uri. */
public class StreamInfoTask extends MetadataTask<String> {

    public StreamInfoTask(MetadataCallback callback, Runnable failure) {
        super(callback, failure);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, String uri) {
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
