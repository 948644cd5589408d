package com.garnevia.laguiwanfalsoffline;

/** Thin until the track info issue lands. */
public class ShoutcastInfoTask extends MetadataLoadTask<String> {
    private final TrackInfoCallback callback;

    public ShoutcastInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfoData doInBackground(String... params) {
        return null;
    }
}
