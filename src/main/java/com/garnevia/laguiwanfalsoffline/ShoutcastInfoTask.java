package com.garnevia.laguiwanfalsoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its server's 7.html page, at the stream's scheme, host and
 * port. The page's body is one comma-separated line: current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate and the song title (which may hold commas).
 * Executed with the stream's uri. On an error the callback gets onError with the uri and then
 * onLoaded(null), so the dialog still shows the track's basic info.
 */
public class ShoutcastInfoTask extends MetadataLoadTask<String, LoadedTrack> {
    private final LoadCallback callback;
    private String uri;
    private int errorType;

    public ShoutcastInfoTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadedTrack doInBackground(String... params) {
        uri = params[0];
        String page;
        try {
            URL url = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(),
                    url.getPort(), "/7.html").openConnection();
            // The server sends the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorType = ERROR_PAGE_MISSING;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorType = ERROR_CONNECTION;
            return null;
        }
        LoadedTrack track = parse(page);
        if (track == null) {
            errorType = ERROR_NOT_A_LIST;
        }
        return track;
    }

    @Override
    protected void onPostExecute(LoadedTrack track) {
        if (track == null) {
            callback.onError(uri, errorType);
        }
        callback.onLoaded(track);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The figures in the page's text (its tags dropped), or null when it is not such a list. */
    static LoadedTrack parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        LoadedTrack track = new LoadedTrack();
        try {
            track.currentListeners = Integer.parseInt(fields[0].trim());
            track.streamStatus = Integer.parseInt(fields[1].trim());
            track.peakListeners = Integer.parseInt(fields[2].trim());
            track.maxListeners = Integer.parseInt(fields[3].trim());
            track.uniqueListeners = Integer.parseInt(fields[4].trim());
            track.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        track.songTitle = fields[6].trim();
        return track;
    }
}
