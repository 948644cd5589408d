package com.garnevia.laguiwanfalsoffline;

/** Thin until the track info issue lands. */
public class AssetLoadTask extends MetadataLoadTask<android.content.res.AssetFileDescriptor> {
    private final TrackInfoCallback callback;

    public AssetLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfoData doInBackground(android.content.res.AssetFileDescriptor... params) {
        return null;
    }
}
