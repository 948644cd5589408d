package com.garnevia.laguiwanfalsoffline;

import android.app.IntentService;
import android.content.Intent;

/** Thin until its issue lands. */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
