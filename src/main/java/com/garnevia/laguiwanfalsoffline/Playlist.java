package com.garnevia.laguiwanfalsoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with the current index, the play order (sequential or shuffled) and
 * the repeat mode. Built from the resource arrays by Builder, expanded by PlaylistExpander and
 * saved and read back by PlaylistFileLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Type { AUTOMATIC }

    /** MANUAL is a user's prev or next; AUTOMATIC is the end of a track. */
    public enum Advance { MANUAL, AUTOMATIC }

    /** The application context, kept by the first Builder for the expander's asset lookups. */
    private static Context appContext;
    private static Random random;

    public List<AudioItem> items = new ArrayList<AudioItem>();
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    public Type type = Type.AUTOMATIC;
    public Builder.Source source = Builder.Source.RESOURCES;
    public String id;
    public String playlistId;
    public String name;
    public String folder;
    public String options;
    public String folderName;
    public String rootFolder;
    public String fileNameSuffix;
    public String fileExtension;
    public String mediaFolder;
    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist that the loader read from its file. */
    public Playlist(PlaylistFileLoader loader, Context context) {
        remember(context);
        JSONObject o = loader.json;
        playlistId = o.optString("playlistId", null);
        id = playlistId;
        name = o.optString("name", null);
        folder = o.optString("folder", null);
        options = o.optString("options", null);
        folderName = o.optString("folderName", null);
        rootFolder = o.optString("rootFolder", null);
        fileNameSuffix = o.optString("fileNameSuffix", null);
        fileExtension = o.optString("fileExtension", null);
        mediaFolder = o.optString("mediaFolder", null);
        source = Builder.Source.valueOf(o.optString("source", source.name()));
        shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(o.optString("repeatMode", repeatMode.name()));
        JSONArray array = o.optJSONArray("items");
        for (int i = 0; (array != null) && (i < array.length()); i++) {
            JSONObject t = array.optJSONObject(i);
            AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                    t.optString("description", null), AudioItem.Type.valueOf(t.optString("type", "FILE")));
            item.album = t.optString("album", null);
            item.artist = t.optString("artist", null);
            item.year = t.optString("year", null);
            items.add(item);
        }
        array = o.optJSONArray("shuffleOrder");
        if (array != null) {
            shuffleOrder = new ArrayList<Integer>();
            for (int i = 0; i < array.length(); i++) {
                shuffleOrder.add(array.optInt(i));
            }
        }
        setCurrentIndex(o.optInt("currentIndex", -1));
    }

    private static void remember(Context context) {
        if ((appContext == null) && (context != null)) {
            appContext = context.getApplicationContext();
        }
    }

    /** Throws when no Builder or loaded playlist has given the class its context yet. */
    public static void checkInitialized() {
        if (appContext == null) {
            throw new IllegalStateException("Playlist has no context yet");
        }
    }

    /** True when an entry of the track files names an asset folder (it ends in "/"). */
    public static boolean isExpandable(Context context) {
        for (String file : context.getResources().getStringArray(R.array.Audio481803_track_files)) {
            if (file.endsWith("/")) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key under which the cache keeps the track: its uri. */
    public String getTrack(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentTrack(int index) {
        return (index >= 0) && (index == currentIndex);
    }

    public boolean matches(Playlist other) {
        return (other != null) && ObjectUtils.equal(playlistId, other.playlistId);
    }

    /** The play order: the shuffle order while shuffling, else 0..size-1. */
    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if ((shuffleOrder == null) || (shuffleOrder.size() != items.size())) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it; past the
     * last track ALL_TRACKS and a manual next wrap to the first. Returns the new index, or -1 when
     * the list has ended (the index is then left as it was).
     */
    public int next(Advance advance) {
        if (items.isEmpty()) {
            return -1;
        }
        if ((advance == Advance.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = order();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if ((repeatMode != RepeatMode.ALL_TRACKS) && (advance != Advance.MANUAL)) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** Moves to the previous track in play order, wrapping to the last. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> order = order();
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    public void shuffle() {
        if (random == null) {
            random = new Random();
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    public static class Builder {
        public enum Source { RESOURCES, FILE }

        public String playlistId;
        public String parentTag;
        public Source source = Source.RESOURCES;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
            remember(context);
        }

        /** One item per file; a missing title, description or type is left empty or FILE. */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.fromString(at(types, i))));
            }
            return this;
        }

        private static String at(String[] array, int i) {
            return ((array != null) && (i < array.length)) ? array[i] : "";
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.playlistId = playlistId;
            p.id = playlistId;
            p.source = source;
            p.type = type;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }

    /**
     * Writes a playlist, with the time it was written, as JSON through write, and reads it back
     * through load; new Playlist(loader, context) then gives the playlist read.
     */
    public static class PlaylistFileLoader {
        public enum FileState { IDLE, READING, READ, WRITING, WRITTEN, FAILED, CANCELLED }

        public volatile FileState state = FileState.IDLE;
        /** When the file that was read had been written. */
        public long loadTimeMillis;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistFileLoader() {
            this(null);
        }

        public PlaylistFileLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** FileNotFoundException when there is no such file, IOException when it is unreadable. */
        public void load(Context context, String fileName) throws IOException {
            state = FileState.READING;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                loadTimeMillis = json.getLong("savedMillis");
                state = FileState.READ;
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Unreadable playlist " + fileName, e);
            }
        }

        public void write(DataOutputStream os) throws IOException {
            Playlist p = playlist;
            try {
                JSONObject o = new JSONObject();
                o.put("savedMillis", System.currentTimeMillis());
                o.put("playlistId", p.playlistId).put("name", p.name).put("folder", p.folder);
                o.put("options", p.options).put("folderName", p.folderName).put("rootFolder", p.rootFolder);
                o.put("fileNameSuffix", p.fileNameSuffix).put("fileExtension", p.fileExtension);
                o.put("mediaFolder", p.mediaFolder).put("source", p.source.name());
                o.put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name());
                o.put("currentIndex", p.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : p.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
                }
                o.put("items", array);
                if (p.shuffleOrder != null) {
                    o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                os.write(o.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds the full list from the track arrays: a folder entry (ending in "/") becomes one item
     * per file in that asset folder, sorted by name and titled from the file name; every other
     * entry one item as in Builder.setTracks.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { STARTING, RUNNING, FINISHED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.STARTING;
        public String rootFolder;
        public String fileNameSuffix;
        public String fileExtension;
        public String mediaFolder;
        private final String playlistId;
        private final String folderName;

        public PlaylistExpander(String playlistId, String folderName) {
            this.playlistId = playlistId;
            this.folderName = folderName;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public Builder expandTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            checkInitialized();
            Builder builder = new Builder(appContext);
            builder.playlistId = playlistId;
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                if (!files[i].endsWith("/")) {
                    builder.setTracks(new String[] { files[i] }, new String[] { Builder.at(titles, i) },
                            new String[] { Builder.at(descriptions, i) }, new String[] { Builder.at(types, i) });
                    continue;
                }
                String dir = files[i].substring(0, files[i].length() - 1);
                String[] names;
                try {
                    names = appContext.getAssets().list(dir);
                } catch (IOException e) {
                    names = new String[0];
                }
                Arrays.sort(names);
                for (String fileName : names) {
                    int dot = fileName.lastIndexOf('.');
                    builder.items.add(new AudioItem(dir + "/" + fileName,
                            (dot > 0) ? fileName.substring(0, dot) : fileName,
                            Builder.at(descriptions, i), AudioItem.Type.fromString(Builder.at(types, i))));
                }
            }
            if (!isCancelled()) {
                state = ExpanderState.FINISHED;
            }
            return builder;
        }
    }
}
