package com.garnevia.laguiwanfalsoffline;

import android.app.IntentService;
import android.content.Intent;

/** Thin until its issue lands. */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
