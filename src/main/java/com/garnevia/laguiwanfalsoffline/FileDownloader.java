package com.garnevia.laguiwanfalsoffline;

import android.app.IntentService;
import android.content.Intent;

/** Thin until its issue lands. */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
