package com.garnevia.laguiwanfalsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download made for a cache file other than the current one: KEY is
 * marked downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one
 * read from the file, else a new one), the file is saved and SAVED (or ERROR) is broadcast with
 * all the extras of the request. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.garnevia.laguiwanfalsoffline.extra.";
    static final int NOTIFICATION_ID = 0x5A7F;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showSavingNotification(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null
                || !"com.garnevia.laguiwanfalsoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.findMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
                AudioCacheService.registerMap(fileName, map);
            }
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(this, fileName);
            result = "SAVED";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.garnevia.laguiwanfalsoffline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
