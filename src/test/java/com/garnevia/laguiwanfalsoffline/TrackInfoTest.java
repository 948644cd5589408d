/*
 * Robolectric tests that open the track-info dialog from a row's long-press menu and check what it
 * shows for live streams, bundled assets and remote files. serve starts a local HttpServer: its
 * hits counter lets tests count requests, and the hold flag with the release latch lets them stall
 * a response. stopServer frees that latch and stops the server after each test. startWith loads a
 * one-track playlist into the screen, and trackInfo lays out the list, picks the menu entry and
 * returns the latest dialog. Tag data for files comes from ShadowMediaMetadataRetriever entries
 * keyed by DataSource.
 */
package com.garnevia.laguiwanfalsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;

/** "Track info" from a track's long-press menu, for live streams, assets and remote tracks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Stays null in tests that never call serve, which is why stopServer checks it.
     */
    private HttpServer server;
    /**
     * Incremented on the server's handler thread, hence atomic; one request per page load.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Holds a single count, so one countDown frees every handler waiting on it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Must be set before serve so the first request already blocks.
     */
    private boolean hold;

    @After
    public void stopServer() {
        // Counting down before stopping frees any handler still waiting, so no handler thread
        // stays blocked after the test.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves every path on 127.0.0.1 with the status and body; returns the server's base uri. */
    private String serve(final int status, String body) throws IOException {
        final byte[] bytes = body.getBytes("UTF-8");
        // Port 0 lets the system pick a free port, read back on return; backlog 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            try {
                if (hold) {
                    // Blocks this request until the test or stopServer counts the latch down.
                    release.await();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers, so the client is not left
                // waiting.
                Thread.currentThread().interrupt();
            }
            // With an empty body the length is 0, which HttpServer treats as a chunked reply of
            // any length rather than as no body.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Hands the screen a one-track list, as the playlist manager does once it has loaded one. */
    private static Phone startWith(String uri, String type) {
        Phone phone = Phone.start();
        Playlist.Builder builder = new Playlist.Builder(phone.activity());
        builder.playlistId = "TrackInfoTest";
        // Parallel arrays with one entry each: uri, title, description and type, as the dialogs
        // later show "Radio One" and "All day".
        builder.setTracks(new String[] { uri }, new String[] { "Radio One" }, new String[] { "All day" },
                new String[] { type });
        // The playlist is set before the broadcast so the screen finds it when the broadcast
        // arrives.
        Audio481803_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(phone.activity()).sendBroadcast(new Intent(
                "com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        phone.run();
        return phone;
    }

    /** Long-presses the row, picks "Track info" from its menu and returns the last dialog shown. */
    private static Dialog trackInfo(Phone phone, int position, boolean wait) {
        Audio481803 activity = phone.activity();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list is measured and laid out at 480 by 800 so its rows exist; otherwise
        // findViewByPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getLayoutManager().findViewByPosition(position).createContextMenu(menu);
        MenuItem item = menu.getItem(0);
        // Fails early if the first menu entry is not "Track info", instead of picking another
        // action.
        assertEquals("Track info", item.getTitle().toString());
        activity.onContextItemSelected(item);
        // When wait is false, only the main looper idles, so a fetch blocked by hold stays pending
        // and the progress dialog is the latest one.
        if (wait) {
            phone.run();
        } else {
            ShadowLooper.idleMainLooper();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        // Throws if the id is not in the dialog's layout or is not a TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void liveStreamShowsTheSongAndTheServersFigures() throws IOException {
        // Traced: 12 listeners, 40 peak, 100 maximum, 9 unique, 128 kbps; the second field is not
        // shown, and the rest, commas included, is the song.
        String base = serve(200, "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>");
        Dialog dialog = trackInfo(startWith(base + "/stream", "live"), 0, true);

        assertTrue(dialog.isShowing());
        assertEquals("Radio One\n\nBand - Song, live", text(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("All day", text(dialog, R.id.description_text));
        assertFalse(shown(dialog, R.id.artist_heading) || shown(dialog, R.id.album_text) || shown(dialog, R.id.year_line));
    }

    @Test
    public void streamWithoutSuchAPageShowsBasicInfoAndIsNotAskedAgain() throws IOException {
        String base = serve(200, "<html><body>Not a list</body></html>");
        Phone phone = startWith(base + "/stream", "live");
        for (int i = 0; i < 2; i++) {
            Dialog dialog = trackInfo(phone, 0, true);
            assertTrue(dialog.isShowing());
            assertEquals("Radio One", text(dialog, R.id.title_text));
            assertFalse(shown(dialog, R.id.shoutcast_heading) || shown(dialog, R.id.shoutcast_text));
            assertEquals("All day", text(dialog, R.id.description_text));
            dialog.cancel();
        }
        // Two dialogs but one request: after a page without the list, the uri is kept in
        // lastInvalidHtml and not fetched again.
        assertEquals(1, hits.get());
        assertEquals(base + "/stream", phone.activity().lastInvalidHtml);
    }

    @Test
    public void assetShowsItsEmbeddedTags() throws IOException {
        Phone phone = Phone.start();
        // Each asset descriptor becomes the key "asset@" plus its offset; the next lines build
        // that same key for track2.wav, the row at position 1.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = phone.activity().getAssets().openFd("audio/track2.wav");
        DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "The Rivers");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Water");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2019");
        Dialog dialog = trackInfo(phone, 1, true);

        assertTrue(dialog.isShowing());
        assertEquals("River Song", text(dialog, R.id.title_text));
        assertEquals("The Rivers", text(dialog, R.id.artist_text));
        assertEquals("Water", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void assetWhoseTagsCannotBeReadShowsBasicInfo() {
        Phone phone = Phone.start();
        // Every descriptor maps to the one key "asset", so the exception hits whichever asset row
        // 0 reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
        Dialog dialog = trackInfo(phone, 0, true);

        assertTrue(dialog.isShowing());
        assertEquals("Morning Light", text(dialog, R.id.title_text));
        assertFalse(shown(dialog, R.id.artist_text) || shown(dialog, R.id.album_text) || shown(dialog, R.id.year_text));
    }

    @Test
    public void remoteTrackThatCannotBeReadClosesTheProgressWithAToast() throws IOException {
        String uri = serve(404, "") + "/song.mp3";
        // Robolectric's retriever is the phone's decoder: it fails on that source, as a real one
        // fails on the server's 404.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException("404"));
        Phone phone = startWith(uri, "file");
        Dialog dialog = trackInfo(phone, 0, true);

        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertTrue(dialog instanceof ProgressDialog);
        // A null lookup shows the activity removed its managed dialog, while the latest dialog is
        // still that progress dialog.
        assertNull(shadowOf(phone.activity()).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressCancelsTheFetch() throws IOException {
        // The handler now blocks, so the progress dialog is still up when the test cancels it.
        hold = true;
        String base = serve(200, "1,1,1,1,1,1,Song");
        Phone phone = startWith(base + "/stream", "live");
        Dialog progress = trackInfo(phone, 0, false);
        assertTrue(progress.isShowing());

        progress.cancel();
        // Lets the blocked request answer after the cancel, so a late result would reach the
        // activity if it were not dropped.
        release.countDown();
        phone.run();
        // No info dialog appeared after the cancel, and the task reference and managed dialog are
        // both cleared.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(phone.activity().trackInfoTask);
        assertNull(shadowOf(phone.activity()).getDialogById(3));
    }
}
