/*
 * Runs HTTP downloads as a started service. Each start request naming a uri is queued on a single
 * worker thread, copied into a .part file, renamed into place and reported as local broadcasts
 * that repeat the request's extras. The downloads map both refuses a second request for a uri
 * already in it and carries its cancel flag, which the worker checks before starting and after
 * each buffer read. Each finished job removes its uri and posts stopIfIdle to the main thread,
 * which stops the service once the map is empty.
 */
package com.garnevia.laguiwanfalsoffline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and reports each step as a local
 * broadcast carrying all the extras of the request (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY, AUTOPLAY_INTENT, ...). The CANCEL action stops the queued or running download of
 * FROM_URI; its partial file is deleted.
 */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "com.garnevia.laguiwanfalsoffline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.garnevia.laguiwanfalsoffline.FileDownloader.broadcast.";
    private static final String EXTRA = "com.garnevia.laguiwanfalsoffline.extra.";
    private static final int BUFFER_SIZE = 16384;
    /**
     * Minimum gap between PROGRESS broadcasts, so a fast link reading many 16 KiB chunks a second
     * still sends about two per second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** Uri of each queued or running download, mapped to whether it was cancelled. */
    private final ConcurrentHashMap<String, Boolean> downloads = new ConcurrentHashMap<>();
    private ExecutorService executor;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    /**
     * Passed to stopSelf so that the stop is skipped when a newer start request has arrived since
     * this id was recorded.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        // One download at a time; the thread ends when the queue has been empty for a second.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Posting stopIfIdle through this handler runs stopSelf on the main thread instead of the
        // worker thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        final String fromUri = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        // A null intent or a request without a uri has nothing to download, so the service only
        // stops if no download remains.
        if (fromUri == null || fromUri.length() <= 0) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Setting the flag to TRUE makes the worker send CANCELLED either before it starts
            // this uri or after its next read; a cancel for an unknown uri has nothing to stop.
            if (downloads.containsKey(fromUri)) {
                downloads.put(fromUri, Boolean.TRUE);
            } else {
                stopIfIdle();
            }
            return START_NOT_STICKY;
        }
        // A uri already queued or running is not fetched twice.
        if (downloads.putIfAbsent(fromUri, Boolean.FALSE) != null) {
            return START_NOT_STICKY;
        }
        // The worker reads the extras from its own copy of the intent.
        final Intent request = new Intent(intent);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(request, fromUri);
                // The uri is removed before stopIfIdle is posted, so that check sees the map
                // without this finished download.
                downloads.remove(fromUri);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopIfIdle();
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Marking every uri cancelled stops the running download at its next read; jobs still
        // queued run anyway, see the flag first and only send CANCELLED.
        for (String uri : downloads.keySet()) {
            downloads.put(uri, Boolean.TRUE);
        }
        executor.shutdown();
        super.onDestroy();
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private boolean isCancelled(String fromUri) {
        // A uri missing from the map gives null here, which counts as not cancelled.
        return Boolean.TRUE.equals(downloads.get(fromUri));
    }

    /**
     * The file is written under TO_PATH + ".part" and renamed to TO_PATH when complete. Without
     * OVERWRITE an existing TO_PATH counts as downloaded.
     */
    private void download(Intent request, String fromUri) {
        if (isCancelled(fromUri)) {
            send(request, "CANCELLED");
            return;
        }
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(request, "DOWNLOADED");
            return;
        }
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 2xx code passes, e.g. 200 or 206; 304 or 404 send ERROR without writing
            // anything.
            if (code / 100 != 2) {
                sendError(request, getString(R.string.cache_error_http, code, fromUri));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // A header such as "Audio/MPEG; charset=x" becomes "audio/mpeg" before the lookup.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    sendError(request, getString(R.string.cache_error_mime_type, mimeType, fromUri));
                    return;
                }
            }
            // getContentLength gives -1 for an unknown length; clamping makes TOTAL_BYTES 0 in
            // that case.
            long totalBytes = Math.max(0, connection.getContentLength());
            send(request, "DOWNLOADING");

            boolean cancelled = false;
            long progressBytes = 0;
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The flag is checked after each read and before writing it, so a read that
                    // blocks delays the cancel.
                    if (isCancelled(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // Since lastProgressTime starts at 0, the first chunk always sends a PROGRESS.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        sendProgress(request, progressBytes, totalBytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // A cancelled download leaves no partial file behind.
                partFile.delete();
                send(request, "CANCELLED");
                return;
            }
            // The old target is removed first so the part file can be renamed onto its path; a
            // failed rename is handled as an I/O error below.
            file.delete();
            if (!partFile.renameTo(file)) {
                throw new IOException("Cannot rename " + partFile);
            }
            send(request, "DOWNLOADED");
        } catch (IOException e) {
            // Any I/O failure, including the rename, discards the part file and sends ERROR.
            partFile.delete();
            sendError(request, getString(R.string.cache_error_download, fromUri));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendProgress(Intent request, long progressBytes, long totalBytes) {
        Intent broadcast = createBroadcast(request, "PROGRESS");
        broadcast.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
        broadcast.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendError(Intent request, String message) {
        Intent broadcast = createBroadcast(request, "ERROR");
        broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void send(Intent request, String name) {
        broadcastManager.sendBroadcast(createBroadcast(request, name));
    }

    private Intent createBroadcast(Intent request, String name) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries all of the request's extras, so a receiver can tell which uri
        // and target path it concerns.
        broadcast.putExtras(request);
        return broadcast;
    }
}
