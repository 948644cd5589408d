package com.garnevia.laguiwanfalsoffline;

import android.app.IntentService;
import android.content.Intent;

/** Thin until its issue lands. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
