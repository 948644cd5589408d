package com.garnevia.laguiwanfalsoffline;

import android.content.Context;

/** The player settings: only the stream player exists, so that is always the player type. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
