/*
 * Describes one playlist track and decides where it comes from: a relative path is an app asset,
 * an http or https uri is remote, and anything else is handed on as it is. Type splits tracks into
 * files and live streams, and only remote files count as downloadable. Items travel between
 * components as Parcelables, and equality compares every field, so two items with the same uri but
 * different titles are not the same track.
 */
package com.garnevia.laguiwanfalsoffline;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset, a file, a remote file or a live stream. */
public class AudioItem implements Parcelable {

    /**
     * Two kinds only, so every check elsewhere goes through isLiveStream rather than comparing
     * names.
     */
    public enum Type {
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** A track type from the track_types array: any name with "live" in it is a live stream. */
        static Type fromString(String name) {
            // "Live Radio" or "LIVESTREAM" give LIVE_STREAM; null, "" or "music" give FILE.
            return ((name != null) && name.toLowerCase().contains("live")) ? LIVE_STREAM : FILE;
        }
    }

    /**
     * empty() hands out this one shared instance each time, so its public fields are seen by every
     * caller that gets it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type = Type.FILE;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        String u = (uri == null) ? "" : uri.toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /** A relative path without a scheme names an asset. */
    public boolean isAsset() {
        return (uri != null) && (uri.length() > 0) && !uri.startsWith("/") && !uri.contains(":");
    }

    /** The asset's path: under the playlist's folder when it has one. */
    public String getAssetPath(String folder) {
        // Folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves the uri
        // unchanged.
        return ((folder != null) && (folder.length() > 0)) ? folder + "/" + uri : uri;
    }

    public boolean isDownloadable() {
        // A live stream is never downloadable, even over http.
        return isRemote() && !type.isLiveStream();
    }

    /** The last path segment of a uri, without its query. */
    public static String getFileName(String uri) {
        if (uri == null) {
            return "";
        }
        String path = uri;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
                && (type == other.type);
    }

    @Override
    public int hashCode() {
        // Hashes on the uri alone, which stays consistent with equals because equal items always
        // share a uri; items that differ only in title share a bucket.
        return (uri == null) ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads back in the same order writeToParcel wrote; the FILE passed here is replaced
            // by the real type a few lines down.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.FILE);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
