package com.garnevia.laguiwanfalsoffline;

import android.content.Context;

/** The player settings (thin until the playback issue lands). */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
