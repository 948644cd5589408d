package com.garnevia.laguiwanfalsoffline;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache state of the tracks, one CacheItem per track uri. Downloaded files live in
 * getFolder() under the item's file name. Every status change goes to statusListener.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onFileDeleted(String url, String fileName, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public MapListener listener;
    public StatusListener statusListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener listener) {
        this.listener = listener;
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /** A copy of the item for the key, or CacheItem.empty() when there is none. */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        if (item == null) {
            return CacheItem.empty();
        }
        CacheItem copy = new CacheItem();
        copy.downloaded = item.downloaded;
        copy.status = item.status;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }

    /** True for a downloaded item that has a file name, so a path. */
    public boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded && item.fileName != null && item.fileName.length() > 0;
    }

    public CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        obtain(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * The folder plus the file name of the item for the key. A key with no item is taken as a
     * file name itself. "" when there is no file name.
     */
    public String getPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        String fileName = item != null ? item.fileName : key;
        if (fileName == null || fileName.length() <= 0) {
            return "";
        }
        return getFolder() + File.separator + fileName;
    }

    /** The app's folder for downloads on external storage. */
    public String getFolder() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.garnevia.laguiwanfalsoffline/files/audio";
    }

    /**
     * A file name for the uri: its last path segment without query or fragment, made safe for a
     * file system, with a hash of the whole uri before the extension, which is kept.
     * "http://host/a/Song 1.mp3?x=1" gives "Song_1_" + hash + ".mp3".
     */
    public String createFileName(String uri) {
        String name = AudioItem.getFileName(uri);
        int end = name.length();
        int pos = name.indexOf('?');
        if (pos >= 0) end = pos;
        pos = name.indexOf('#');
        if (pos >= 0 && pos < end) end = pos;
        name = name.substring(0, end);
        String extension = "";
        pos = name.lastIndexOf('.');
        if (pos >= 0) {
            extension = name.substring(pos);
            name = name.substring(0, pos);
        }
        String hash = Integer.toHexString(uri.hashCode());
        return name.replaceAll("[^A-Za-z0-9._-]", "_") + "_" + hash + extension.replaceAll("[^A-Za-z0-9.]", "_");
    }

    /**
     * Takes each item of the other map that this map lacks or has not downloaded. When both have
     * the track downloaded under different files, the other map's file is deleted, ending in
     * listener.onFileDeleted.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem otherItem = entry.getValue();
            CacheItem item = items.get(key);
            if (item == null || !item.downloaded) {
                items.put(key, other.getItem(key));
                if (statusListener != null) {
                    statusListener.onStatusChanged(key, otherItem.status);
                }
            } else if (otherItem.downloaded && otherItem.fileName != null && otherItem.fileName.length() > 0
                    && !otherItem.fileName.equals(item.fileName)) {
                deleteFile(key, other.getPath(key));
            }
        }
    }

    private void deleteFile(final String key, final String path) {
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                if (listener != null) {
                    listener.onFileDeleted(key, path, success);
                }
            }
        });
        task.execute(path);
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The file of a track downloaded into the shared cache, "audio_cache.dat", that the screen
     * registers with AudioCacheService; null when it is not downloaded there.
     */
    static String findDownloadedPath(String url) {
        AudioCacheMap map = AudioCacheService.findMap("audio_cache.dat");
        return ((map != null) && map.isCached(url)) ? map.getPath(url) : null;
    }

    /**
     * Reads a map written by write from the app's private file. A download that was queued or
     * running when the map was written comes back QUEUED, so it is started again.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                if (item.status == CacheItem.CacheStatus.DOWNLOADING) {
                    item.status = CacheItem.CacheStatus.QUEUED;
                }
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
        return map;
    }

    /** Writes the map to the app's private file. */
    void write(Context context, String fileName) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
