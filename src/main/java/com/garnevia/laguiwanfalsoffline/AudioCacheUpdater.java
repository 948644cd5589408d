package com.garnevia.laguiwanfalsoffline;

import android.app.IntentService;
import android.content.Intent;

/** Thin until its issue lands. */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
