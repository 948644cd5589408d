package com.garnevia.laguiwanfalsoffline;

/** Thin until the track info issue lands. */
public class StreamInfoTask extends MetadataLoadTask<String> {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfoData doInBackground(String... params) {
        return null;
    }
}
