/*
 * Runs as an Android service that keeps one AudioCacheMap current and passes the slow work to
 * other services: AudioCacheLoader reads a cache file, AudioCacheSaver writes one, FileDownloader
 * fetches audio, and AudioCacheUpdater records a finished download into a cache file that is not
 * current. Their results come back as local broadcasts to four inner receivers registered in
 * onCreate. These receivers update the current map, the pending-download set and the
 * active-download count, then send AudioCache broadcasts for other receivers. When the active
 * count drops to zero, and again in onDestroy, the current map is saved if lastChangeTime is newer
 * than the last confirmed save. Maps are kept per file name in a static registry shared by every
 * instance in the process.
 */
package com.garnevia.laguiwanfalsoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*  Coordinates the audio cache: loads and saves cache maps through
 *  AudioCacheLoader and AudioCacheSaver, starts downloads through
 *  FileDownloader, records downloads for other cache files through
 *  AudioCacheUpdater, and rebroadcasts the results of all of them.
 */

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * URIs whose end event should count down activeDownloads; filled by startDownload and by
     * DOWNLOADING broadcasts. It is set to null instead of being left empty, and isPending treats
     * null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised by each download that startDownload starts, lowered by each end event for a pending
     * URI or a current-file download, and clamped at zero; reaching zero saves and leaves the
     * foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so startDownload and progress updates
     * change the same ongoing notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * lastChangeTime is stamped by status changes and loads, lastSaveTime only by a confirmed
     * SAVED, and saveStartTime when a save begins; hasChanges compares the first two.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Name of the cache file whose map is current; empty until selectFile runs. startDownload
     * stamps it on each download so results can be matched to the file they were started for.
     */
    String currentFileName = "";
    /**
     * Names of the load and save in progress, or empty. A second request for the same name is
     * skipped, and results for any other name are ignored.
     */
    private String loadingFileName, savingFileName;
    /**
     * A load to start once the running save ends; each saver result starts it and then clears it.
     */
    private String queuedLoadName = "";

    LocalBroadcastManager broadcastManager;   // MUST be initalized in onCreate!!

    /**
     * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast with a readable
     * message. It is attached to every map that becomes current.
     */
    private AudioCacheMap.MapListener mapListener =
            new AudioCacheMap.MapListener() {
                @Override
                public final void onFileDeleted(String fileUrl, String fileName, boolean success) {
                    if (success)
                        broadcastDeleted(fileUrl, fileName);
                    else broadcastErrorMessage(fileUrl,
                            getString(R.string.unable_to_delete_file, fileName));
                }
            };

    /**
     * Placeholder until onCreate, which replaces it only if it is null or AudioCacheMap.EMPTY,
     * then attaches the status listener.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);

    /**
     * File name to loaded map, created on the first registerMap. Being static, it outlives a
     * single service instance in the same process; ConcurrentHashMap allows reads from other
     * threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * When non-null, told of every status change after the broadcast has been sent.
     */
    private StatusListener externalListener;
    /**
     * Every status change stamps lastChangeTime, which makes hasChanges true and so lets the next
     * saveIfChanged write the map.
     */
    private StatusListener mapStatusListener =
        new StatusListener() {
            @Override public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
                lastChangeTime = System.currentTimeMillis();

                // Rebroadcast for an IntentReceiver.
                Intent broadcast = new Intent();
                broadcast.setAction("com.garnevia.laguiwanfalsoffline.AudioCache.broadcast.STATUS_CHANGE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.garnevia.laguiwanfalsoffline.extra.STATUS", status.name());
                broadcast.putExtra("com.garnevia.laguiwanfalsoffline.extra.FILE", key);
                broadcastManager.sendBroadcast(broadcast);

                if (externalListener != null) externalListener.onStatusChanged(key, status);
            }
    };


    /**
     * Each receiver field is non-null only while it is registered: onCreate registers it when
     * null, and onDestroy unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Applies FileDownloader results to the current map only when the broadcast carries the
     * current file name or its URI is already an item of the current map. A finished download that
     * belongs to another cache file is sent on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
         @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String extraString;
            final String broadcastFileName = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.AUDIO_CACHE_FILENAME");
            // Downloads carry the cache file name that was current when they started. If the user
            // switched files since then, this is false, and only a URI match in the new current
            // map lets the result through.
            boolean isCurrentFile = (broadcastFileName != null && broadcastFileName.equals(currentFileName));

            if ("com.garnevia.laguiwanfalsoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                extraString = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.FROM_URI");
                if (extraString == null || extraString.length() <= 0
                        || !(isCurrentFile || currentMap.hasItem(extraString))) return;
                String downloadPath = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.TO_PATH");
                currentMap.setStatus(extraString, CacheItem.CacheStatus.DOWNLOADING);
                // Marks the URI so its later end event is matched; activeDownloads is not changed
                // here.
                addPending(extraString);

                // Rebroadcast for an IntentReceiver.
                Intent broadcast = new Intent();
                broadcast.setAction("com.garnevia.laguiwanfalsoffline.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.garnevia.laguiwanfalsoffline.extra.FROM_URI", extraString);
                broadcast.putExtra("com.garnevia.laguiwanfalsoffline.extra.TO_PATH", downloadPath);
                broadcastManager.sendBroadcast(broadcast);
            }
            if ("com.garnevia.laguiwanfalsoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                extraString = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.FROM_URI");
                // Decides whether this completion counts down activeDownloads. It is set below for
                // current-file downloads and for pending URIs.
                boolean downloadIsPending = false;

                if (extraString != null && extraString.length() > 0
                        && (isCurrentFile || currentMap.hasItem(extraString))) {

                    String downloadPath = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.TO_PATH");
                    // Each setStatus goes through mapStatusListener, which stamps lastChangeTime,
                    // so the completed download is saved when the count reaches zero.
                    currentMap.setDownloaded(extraString, true);
                    currentMap.setStatus(extraString, CacheItem.CacheStatus.DOWNLOADED);
                    // Autoplay sends the caller's PendingIntent; if that intent was cancelled the
                    // exception is swallowed and only the playback is skipped.
                    if (intent.getBooleanExtra("com.garnevia.laguiwanfalsoffline.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.garnevia.laguiwanfalsoffline.extra.AUTOPLAY_INTENT");
                        if (pi != null)
                            try { pi.send(); } catch (PendingIntent.CanceledException cex) {}
                    }

                    // Checked before the URI is removed from the set below, because after removal
                    // isPending would return false.
                    if (isCurrentFile || (isPending(extraString))) {
                        downloadIsPending = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(extraString);
                        // Dropping the empty set keeps the rule that null means nothing is
                        // pending.
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    broadcastDownloaded(extraString, downloadPath);
                    if (downloadIsPending) {
                        // Example: two downloads active, the first DOWNLOADED leaves 1, the second
                        // leaves 0, and only then are changes saved and the foreground
                        // notification removed.
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Runs for every result not tagged with the current file, including untagged ones,
                // even when the URI also matched the current map above. It is passed on only when
                // the file name, URI and path are all non-empty.
                if (!isCurrentFile) {
                    final String extraPath = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.TO_PATH");
                    if (broadcastFileName == null || broadcastFileName.isEmpty() || extraString == null
                            || extraString.isEmpty() || extraPath == null || extraPath.isEmpty())
                        return;
                    // Do the section using the AudioCacheUpdater class
                    final Intent tempIntent = new Intent("com.garnevia.laguiwanfalsoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    // Copies every downloader extra, such as autoplay and its intent, and then
                    // sets the keys under the names AudioCacheUpdater reads.
                    tempIntent.putExtras(intent.getExtras());
                    tempIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.AUDIO_CACHE_FILENAME", broadcastFileName);
                    tempIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.KEY", extraString);
                    tempIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.PATH", extraPath);

                    // Started as a foreground service; on Android 8 and later the started service
                    // must call startForeground soon after it starts.
                    ContextCompat.startForegroundService(AudioCacheService.this, tempIntent);
                }
            }
            else if ("com.garnevia.laguiwanfalsoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                extraString = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.FROM_URI");
                if (extraString != null && extraString.length() > 0
                        && (isCurrentFile || currentMap.hasItem(extraString))) {

                    long progressBytes = intent.getLongExtra("com.garnevia.laguiwanfalsoffline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.garnevia.laguiwanfalsoffline.extra.TOTAL_BYTES", 0);
                    String downloadPath = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.TO_PATH");
                    // Keeps only the text after the last '/' or, if there is none, after the last
                    // backslash. Example: "/sdcard/cache/song.mp3" shows as "song.mp3", while a
                    // plain "song.mp3" is left as it is.
                    if (downloadPath != null) {
                        // Get the filename if possible.
                        int pos = downloadPath.lastIndexOf('/');
                        if (pos < 0) pos = downloadPath.lastIndexOf('\\');
                        if (pos >= 0) downloadPath = downloadPath.substring(pos + 1);
                    }
                    else downloadPath = "";
                    // Uses the same notification id as startForeground, so each update replaces
                    // the foreground notification. Missing byte counts default to 0.
                    Notification notification = getNotificationBuilder().setContentText(downloadPath)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.garnevia.laguiwanfalsoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                extraString = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.FROM_URI");
                if (extraString == null || extraString.length() <= 0
                        || !(isCurrentFile || currentMap.hasItem(extraString))) return;
                // The status is always updated, but the count goes down only for current-file or
                // pending downloads, as in the DOWNLOADED branch.
                currentMap.setStatus(extraString, CacheItem.CacheStatus.CANCELLED);
                if (isCurrentFile || isPending(extraString)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(extraString);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.garnevia.laguiwanfalsoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                extraString = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.FROM_URI");
                if (extraString == null || extraString.length() <= 0
                        || !(isCurrentFile || currentMap.hasItem(extraString))) return;
                currentMap.setStatus(extraString, CacheItem.CacheStatus.ERROR);
                // A message from the downloader is sent in the FILE extra; without one,
                // broadcastError sends an ERROR with an empty FILE.
                String errorMessage = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    // Rebroadcast for an IntentReceiver.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.garnevia.laguiwanfalsoffline.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garnevia.laguiwanfalsoffline.extra.FILE", errorMessage);
                    broadcastManager.sendBroadcast(broadcast);
                }
                else  broadcastError();
                if (isCurrentFile || isPending(extraString)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(extraString);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Applies saver results only when FILENAME matches savingFileName. Each outcome clears
     * savingFileName so the same name can be saved again, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garnevia.laguiwanfalsoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String extraString = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.FILENAME");
                if (extraString != null && extraString.equals(savingFileName)) {
                    // lastSaveTime moves only on a confirmed save, so hasChanges stays true
                    // through cancelled or failed saves. It takes the time the save started, so a
                    // change made while the saver ran still counts.
                    lastSaveTime = saveStartTime;
                    // Rebroadcast for an IntentReceiver.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.garnevia.laguiwanfalsoffline.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garnevia.laguiwanfalsoffline.extra.FILENAME", extraString);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFileName = "";
                    // startLoad clears queuedLoadName itself when the names match. The assignment
                    // here also clears it when startLoad returns early, for example because that
                    // name is already loading.
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
            else if ("com.garnevia.laguiwanfalsoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String extraString = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.FILENAME");
                if (extraString != null && extraString.equals(savingFileName)) {
                    // lastSaveTime is left alone on cancel, so hasChanges stays true and a later
                    // saveIfChanged tries the save again.
                    broadcastCancelled(extraString);
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
            else if ("com.garnevia.laguiwanfalsoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String extraString = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.FILENAME");
                if (extraString != null && extraString.equals(savingFileName)) {
                    // As with a cancel, the changes remain marked unsaved after a failed save.
                    broadcastError();
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED works in one of two modes. With MERGE_AND_DELETE, the current map is merged into the
     * map loaded for another file, which then becomes current under currentFileName, and the other
     * file is deleted. Without it, the result is applied only if the name is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garnevia.laguiwanfalsoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String extraString = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.FILENAME");
                if (extraString != null && extraString.length() > 0) {
                    if (intent.getBooleanExtra("com.garnevia.laguiwanfalsoffline.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        // Needs a map registered under the loaded name. If there is none, or the
                        // name is the current file, nothing changes and no LOADED broadcast is
                        // sent.
                        if (!extraString.equals(currentFileName)) {
                            AudioCacheMap otherMap = findMap(extraString);
                            if (otherMap != null) {
                                otherMap.listener = mapListener;
                                otherMap.statusListener = mapStatusListener;
                                // The current map's items go into the loaded map, which then
                                // replaces it and is registered under currentFileName. From then
                                // on the current name refers to the merged map.
                                if (otherMap != currentMap && currentMap != null) otherMap.merge(currentMap);
                                currentMap = otherMap;
                                registerMap(currentFileName, currentMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously and its result
                                // is not checked.
                                File file = getFileStreamPath(extraString);
                                final String fileName = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // The result is not used.
                                        }
                                    });
                                    deleteTask.execute(fileName);
                                }
                                // The merged file is marked not found in preferences and removed
                                // from the registry, so findMap no longer returns it.
                                markNotFound(AudioCacheService.this, extraString);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(extraString);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping a change makes the merged map count as unsaved, so the next
                            // saveIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(extraString);
                        }
                    } else {
                        // A plain load result is applied only if it is still for the current file.
                        // A load for a file that is not current is dropped, but still ends the load
                        // in progress. selectFile with loadMap true merges the old current map into
                        // the loaded one.
                        if (extraString.equals(currentFileName)) {
                            // loadingFileName is cleared only after selectFile. If no map is
                            // registered for the name, the startLoad inside selectFile sees the
                            // same name still loading and returns, so no second load starts.
                            selectFile(extraString, true);
                            if (extraString.equals(queuedLoadName)) queuedLoadName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(extraString);
                            loadingFileName = "";
                        } else if (extraString.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.garnevia.laguiwanfalsoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String extraString = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.FILENAME");
                if (extraString != null && extraString.equals(loadingFileName)) {
                    broadcastCancelled(extraString);
                    loadingFileName = "";
                }
            }
            else if ("com.garnevia.laguiwanfalsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode the file is only marked not found. A plain load reports an error
                // only when it is the load in progress, and equals guards against a null name.
                String fileName = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.FILENAME");
                if (intent.getBooleanExtra("com.garnevia.laguiwanfalsoffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.garnevia.laguiwanfalsoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String extraString = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.FILENAME");
                // Failed merge loads are silent and do not touch loadingFileName; only the load in
                // progress reports an error.
                if (!intent.getBooleanExtra("com.garnevia.laguiwanfalsoffline.extra.MERGE_AND_DELETE", false)) {
                    if (extraString != null && extraString.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belong to other cache files. SAVED
     * always triggers autoplay and a DOWNLOADED broadcast. For a pending key, the SAVED, CANCELLED
     * and ERROR results also free its slot in activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garnevia.laguiwanfalsoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.PATH");
                if (intent.getBooleanExtra("com.garnevia.laguiwanfalsoffline.extra.AUTOPLAY", false)) {
                    PendingIntent pi = intent.getParcelableExtra("com.garnevia.laguiwanfalsoffline.extra.AUTOPLAY_INTENT");
                    if (pi != null)
                        try { pi.send(); } catch (PendingIntent.CanceledException cex) {}
                }
                // Only keys in the pending set lower the count; other keys still get the
                // DOWNLOADED broadcast below.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return;
                }
                broadcastDownloaded(key, path);
            }
            else if ("com.garnevia.laguiwanfalsoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancels for keys not pending here are ignored; pending ones only free their
                // slot, and no broadcast is sent.
                String key = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (!isPending(key)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                if (--activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
            else if ("com.garnevia.laguiwanfalsoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Errors are handled like cancels: pending keys free their slot, no error is
                // broadcast, and a drop to zero still saves and leaves the foreground.
                String key = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (!isPending(key)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                if (--activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Fetches broadcastManager before anything that sends or registers, creates the notification
     * channel, makes sure a usable map has the status listener, and registers each receiver that
     * is not yet registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only on Android 8 and later. The id "audio_cache" must match the one
        // getNotificationBuilder uses. The channel is low importance, hidden on the lock screen,
        // with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(mapListener);
        currentMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garnevia.laguiwanfalsoffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garnevia.laguiwanfalsoffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.garnevia.laguiwanfalsoffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garnevia.laguiwanfalsoffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garnevia.laguiwanfalsoffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garnevia.laguiwanfalsoffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.garnevia.laguiwanfalsoffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.garnevia.laguiwanfalsoffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Starts with no save in progress, so a stale name cannot block a save;
            // loadingFileName is reset the same way below.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garnevia.laguiwanfalsoffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.garnevia.laguiwanfalsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.garnevia.laguiwanfalsoffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.garnevia.laguiwanfalsoffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garnevia.laguiwanfalsoffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.garnevia.laguiwanfalsoffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.garnevia.laguiwanfalsoffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands bound clients a LocalBinder holding this service, so they can call the
        // AudioCacheApi methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after every
        // client has unbound.
        return true;
    }

    /**
     * Dispatches on the intent action. For SAVE_CACHE and LOAD_CACHE, an empty FILENAME falls back
     * to currentFileName. START_NOT_STICKY means the system does not restart the service after
     * killing it unless new intents are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.garnevia.laguiwanfalsoffline.AudioCache.action.START")) {
            // Starting the service is all this action does.
        }
        else if (action.equals("com.garnevia.laguiwanfalsoffline.AudioCache.action.SAVE_CACHE")) {
            String extraString = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.FILENAME");
            if ((extraString == null || extraString.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
                extraString = currentFileName;
            // With ONLY_IF_CHANGED, the save is skipped when no status has changed since the last
            // confirmed save.
            if (!intent.getBooleanExtra("com.garnevia.laguiwanfalsoffline.extra.ONLY_IF_CHANGED", false) || hasChanges())
                saveToCache(extraString);
        }
        else if (action.equals("com.garnevia.laguiwanfalsoffline.AudioCache.action.LOAD_CACHE")) {
            String extraString = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.FILENAME");
            if ((extraString == null || extraString.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
                extraString = currentFileName;
            // startLoad ignores empty names and names already loading, so an empty fallback with
            // no current file does nothing.
            startLoad(extraString);
        }
        else if (action.equals("com.garnevia.laguiwanfalsoffline.AudioCache.action.SET_ITEM")) {
            // Not handled.
        }
        else if (action.equals("com.garnevia.laguiwanfalsoffline.AudioCache.action.DOWNLOAD")) {
            String extraString = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.garnevia.laguiwanfalsoffline.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.garnevia.laguiwanfalsoffline.extra.AUTOPLAY", false);
            final PendingIntent pendingIntent = intent.getParcelableExtra("com.garnevia.laguiwanfalsoffline.extra.AUTOPLAY_INTENT");

            // startDownload handles pending, already-cached and no-storage cases and reports the
            // outcome only through broadcasts here.
            startDownload(extraString, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.garnevia.laguiwanfalsoffline.AudioCache.action.DELETE")) {
            String extraString = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.FROM_URI");
            // The FROM_URI extra is passed as the map key; the result is not reported back to the
            // sender.
            deleteFromCache(extraString);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results arriving from here on, including the SAVED
        // result of the save started below, no longer reach this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save before shutting down so changes are not lost.
        saveIfChanged();
        // The map stays in the static registry, so its listeners are cleared to stop it calling
        // back into this destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.listener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    /**
     * Creates the builder once on the "audio_cache" channel as an ongoing download notification;
     * callers set the content text and progress, then build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * An empty name is ignored, and a null map removes the entry for that name.
     */
    public static void registerMap(String loadedFileName, AudioCacheMap loadedMap) {
        if (loadedFileName == null || loadedFileName.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (loadedMap != null) cacheMaps.put(loadedFileName, loadedMap);
        else cacheMaps.remove(loadedFileName);
    }

    /**
     * Returns null for an empty name or when nothing has been registered yet.
     */
    public static AudioCacheMap findMap(String loadedFileName) {
        return (loadedFileName == null || loadedFileName.length() <= 0)
                || cacheMaps == null ? null
                : cacheMaps.get(loadedFileName);
    }

    /**
     * Stores true under "notfound_" plus the file name in the private "AudioCacheService"
     * preferences. apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Reads the same key, defaulting to false. The name must be non-null, because its length is
     * checked before anything else.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        if (filename.length() <= 0) return false;
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.getBoolean("notfound_" + filename, false);
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName.
     */
    final void saveToCache(String saveFileName) {
        startSave(saveFileName, currentMap);
    }

    /**
     * Skips empty names, a missing map and a name already being saved. The map is registered under
     * the name before the saver starts, and saveStartTime is kept for lastSaveTime when SAVED
     * arrives.
     */
    private void startSave(String saveFileName, AudioCacheMap map) {
        if (saveFileName == null || saveFileName.length() <= 0 || map == null
                || saveFileName.equals(savingFileName)) return;
        final Intent tempIntent = new Intent(this, AudioCacheSaver.class);
        registerMap(saveFileName, map);
        tempIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.FILENAME", saveFileName);
        savingFileName = saveFileName;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, tempIntent);
    }

    /**
     * Always saves under currentFileName; when that is empty, startSave returns without doing
     * anything.
     */
    private void saveIfChanged() {
        if (!hasChanges()) return;
        startSave(currentFileName, currentMap);
    }

    /**
     * Example: a change at 1000 ms, a save started at 1200 and a change at 1300 during the save.
     * SAVED sets lastSaveTime to 1200, and 1300 > 1200 keeps this true.
     */
    private boolean hasChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Skips empty names and the name already loading.
     */
    final void startLoad(String loadFileName) {
        if (loadFileName == null || loadFileName.length() <= 0
                || loadFileName.equals(loadingFileName)) return;
        final Intent tempIntent = new Intent(this, AudioCacheLoader.class);
        tempIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.FILENAME", loadFileName);
        // Recorded before the loader starts, so its result can be matched by name and a repeat
        // request for the same name is skipped.
        loadingFileName = loadFileName;
        startService(tempIntent);
        if (loadFileName.equals(queuedLoadName)) queuedLoadName = "";
    }

    // Makes the map registered for the file current; without one, a new map is
    // registered and loaded. With loadMap the old current map is merged into it.
    final void selectFile(String selectFileName, boolean loadMap) {
        AudioCacheMap otherMap = findMap(selectFileName);
        if (otherMap == null) {
            // The fresh map gets both listeners and is registered before its load starts, so later
            // selectFile or findMap calls for the name find it instead of creating another.
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = mapStatusListener;
            registerMap(selectFileName, currentMap);
            startLoad(selectFileName);
        } else {
            otherMap.listener = mapListener;
            otherMap.statusListener = mapStatusListener;
            // Merging only when the maps differ keeps a map from merging into itself.
            if (loadMap && currentMap != null && otherMap != currentMap)
                otherMap.merge(currentMap);
            currentMap = otherMap;
        }
        // Set only after the map has switched.
        currentFileName = selectFileName;
    }

    /**
     * Tells receivers a cache file was loaded and became current or was merged into the current
     * map.
     */
    final void broadcastLoaded(String loadFileName) {
        // Rebroadcast for an IntentReceiver.
        Intent broadcast = new Intent();
        broadcast.setAction("com.garnevia.laguiwanfalsoffline.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garnevia.laguiwanfalsoffline.extra.FILENAME", loadFileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for cancelled loads and saves alike; the file name is the only detail sent.
     */
    final void broadcastCancelled(String filename) {
        // Rebroadcast for an IntentReceiver.
        Intent broadcast = new Intent();
        broadcast.setAction("com.garnevia.laguiwanfalsoffline.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garnevia.laguiwanfalsoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends the same ERROR action as broadcastErrorMessage, but with an empty FILE and no message.
     */
    final void broadcastError() {
        // Rebroadcast for an IntentReceiver.
        Intent broadcast = new Intent();
        broadcast.setAction("com.garnevia.laguiwanfalsoffline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garnevia.laguiwanfalsoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Sent for current-map completions and for AudioCacheUpdater results alike.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Rebroadcast for an IntentReceiver.
        Intent broadcast = new Intent();
        broadcast.setAction("com.garnevia.laguiwanfalsoffline.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garnevia.laguiwanfalsoffline.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.garnevia.laguiwanfalsoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reports a removed audio file by its URI and the path it was stored at.
     */
    final void broadcastDeleted(String deleteUrl, String filePath) {
        // Rebroadcast for an IntentReceiver.
        Intent broadcast = new Intent();
        broadcast.setAction("com.garnevia.laguiwanfalsoffline.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garnevia.laguiwanfalsoffline.extra.FROM_URI", deleteUrl);
        broadcast.putExtra("com.garnevia.laguiwanfalsoffline.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries a readable message plus the file it concerns, under the same ERROR action as
     * broadcastError.
     */
    final void broadcastErrorMessage(String file, String message) {
        // Rebroadcast for an IntentReceiver.
        Intent broadcast = new Intent();
        broadcast.setAction("com.garnevia.laguiwanfalsoffline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garnevia.laguiwanfalsoffline.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.garnevia.laguiwanfalsoffline.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Creates the set on first use; as it is a set, adding the same URI twice leaves one entry.
     */
    private void addPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * A null key or a missing set both mean not pending.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null
                && key != null && pendingDownloads.contains(key));
    }

    /**
     * Downloads without overwrite or autoplay.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * A URI already pending returns true without being counted again. Only a download that is
     * started shows the foreground notification and counts in activeDownloads. Returns false when
     * there is no map, the URI is null or empty, or storage is unavailable.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A URI already in flight is reported as started but is not counted or requested again.
        if (isPending(fromUri)) return true;

        String displayPath = "";
        // Built up front with empty text, but shown only if a download actually starts.
        Notification notification = getNotificationBuilder()
            .setContentText(displayPath)
            .build();

        if (currentMap != null && fromUri != null && fromUri.length() > 0){
            // A cache hit needs no overwrite, an entry marked cached and the file still on disk.
            // In that case the status becomes READY and ALREADY_IN_CACHE is sent instead of a
            // download. A recorded file that has gone missing is downloaded again.
            if (!overwrite && currentMap.isCached(fromUri)) {
                String path = currentMap.getPath(fromUri);
                if (new File(path).exists()) {

                    currentMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.garnevia.laguiwanfalsoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garnevia.laguiwanfalsoffline.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.garnevia.laguiwanfalsoffline.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                    return true;
                }
            }

            if (StorageHelper.isStorageAvailable()) {
                currentMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                // Create the folder if its not already there.
                File folder = new File(currentMap.getFolder());
                // The result of mkdirs is not checked; it also returns false when the folder
                // already exists.
                folder.mkdirs();

                // The file name is set before getPath, so TO_PATH below points at the new name.
                String outputFileName = currentMap.createFileName(fromUri);
                currentMap.setFileName(fromUri, outputFileName);

                Intent serviceIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                serviceIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.FROM_URI", fromUri);
                serviceIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.TO_PATH", currentMap.getPath(fromUri));
                serviceIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.AUTOPLAY", autoplay);
                serviceIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                serviceIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null)
                    serviceIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                serviceIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.OVERWRITE", false);
                // text/html is the one MIME type FileDownloader is told to reject.
                ArrayList<String> unacceptableFound = new ArrayList<String>();
                unacceptableFound.add("text/html");
                serviceIntent.putStringArrayListExtra("com.garnevia.laguiwanfalsoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableFound);
                // Counted and moved to the foreground before the downloader starts; the
                // notification id matches the one the progress updates use.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(serviceIntent);
                addPending(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false when there is no map, the key is empty, storage is unavailable or the item is
     * not cached. Otherwise it returns true at once, even though a failed delete is reported later
     * by an ERROR broadcast.
     */
    public final boolean deleteFromCache(final String fileName) {
        if (currentMap == null || fileName == null || fileName.length() <= 0
            || !StorageHelper.isStorageAvailable() || !currentMap.isCached(fileName)) {
            return false;
        }

        final String path = currentMap.getPath(fileName);
        if (path == null || path.length() <= 0) return true;    // No file recorded for this item.
        if (new File(path).exists()) {
            // The callback updates the map that held the file, even if currentMap changes before
            // the delete finishes.
            final AudioCacheMap map = currentMap;
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
              @Override
              public void onDeleted(boolean success) {
                if (!success) {
                  broadcastErrorMessage(fileName,
                          getString(R.string.unable_to_delete_file, path));
                  return;
                }
                map.setDownloaded(fileName, false);
                map.setStatus(fileName, CacheItem.CacheStatus.READY);
                broadcastDeleted(fileName, path);
              }});
            deleteTask.execute(path);
        }
        else {
            // The file is already gone, so only the entry is reset and no DELETED broadcast is
            // sent.
            currentMap.setDownloaded(fileName, false);
            currentMap.setStatus(fileName, CacheItem.CacheStatus.READY);
        }
        return true;
    }

    /**
     * These accessors delegate to the current map. After onDestroy sets it to null, they return an
     * empty item, false or "" and ignore writes.
     */
    public final CacheItem getItem(String url) {
        return currentMap != null ? currentMap.getItem(url) : CacheItem.empty();
    }
    public final boolean hasItem(String url) {
        return currentMap != null && currentMap.hasItem(url);
    }
    public final boolean isCached(String url) {
        return currentMap != null && currentMap.isCached(url);
    }
    public final void setDownloaded(String url, boolean value) {
        if (currentMap != null) currentMap.setDownloaded(url, value);
    }
    public final void setProgress(String url, int value) {
        if (currentMap != null) currentMap.setProgress(url, value);
    }
    public final void setStatus(String url, CacheItem.CacheStatus value) {
        if (currentMap != null) currentMap.setStatus(url, value);
    }
    /**
     * Returns "" when there is no current map.
     */
    public final String getPath(String url) { return currentMap != null ? currentMap.getPath(url) : ""; }
}
