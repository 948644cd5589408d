package com.garnevia.laguiwanfalsoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset's embedded tags; executed with the asset's AssetFileDescriptor, which it closes. */
public class AssetLoadTask extends MetadataTask<AssetFileDescriptor> {

    public AssetLoadTask(MetadataCallback callback, Runnable failure) {
        super(callback, failure);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Override
    protected void close(AssetFileDescriptor afd) {
        try {
            afd.close();
        } catch (IOException e) {
            // The tags are already read.
        }
    }
}
