/*
 * Exercises the download cache end to end against a local HTTP server that serves a 50000-byte
 * patterned song. show() starts the screen through Phone and loads a one-track playlist pointing
 * at that server, pick() long-presses the row and clicks a track-menu entry, and waitFor() polls
 * the item's status while idling the main looper, because downloads run on background AsyncTask
 * threads. The checks cover the file on external storage, the saved cache map, the row description
 * and the menu entries. tearDown releases any stalled response, stops the server and resets static
 * registrations and the broadcast manager singleton, so no test sees another's state.
 */
package com.garnevia.laguiwanfalsoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of the cache service's action strings, completed with names such as DOWNLOAD,
     * LOAD_CACHE and SAVE_CACHE.
     */
    private static final String CACHE = "com.garnevia.laguiwanfalsoffline.AudioCache.action.";
    /**
     * Prefix of the intent extras the services read, completed with names such as FROM_URI,
     * FILENAME and TRACK_INDEX.
     */
    private static final String EXTRA = "com.garnevia.laguiwanfalsoffline.extra.";
    private static final byte[] SONG = new byte[50000];
    /**
     * Holds the "slow" response after its first 1000 bytes until a test or tearDown counts it
     * down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * One Accept header for each request the server receives, in order of arrival.
     */
    private final List<String> accepts = new ArrayList<String>();
    private HttpServer server;
    private Phone phone;
    private Audio481803 activity;

    static {
        // The (byte) cast wraps i*7 around, so the content varies along the whole array and a
        // truncated or misordered copy fails the byte comparison.
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) (i * 7);
        }
    }

    /** Serves SONG as audio, or as html for a path with "page"; a path with "slow" stalls after 1000 bytes. */
    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, and show() reads it back from
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads keeps a stalled "slow" response from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            // The "page" content type feeds the refused-MIME test; every other path claims audio.
            exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared up front even when the body stalls, so the client
            // expects 50000 bytes.
            exchange.sendResponseHeaders(200, SONG.length);
            OutputStream out = exchange.getResponseBody();
            try {
                // The first 1000 bytes are flushed before any stall, so the client sees a download
                // in progress.
                out.write(SONG, 0, 1000);
                out.flush();
                if (path.contains("slow")) {
                    // The wait is capped at 10 seconds, so a test that never releases cannot hang
                    // the handler thread.
                    release.await(10, TimeUnit.SECONDS);
                }
                // Sends the remaining 49000 bytes.
                out.write(SONG, 1000, SONG.length - 1000);
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Frees a handler still held in the slow path before the server stops.
        release.countDown();
        server.stop(0);
        // These registrations are static, so both cache file names are reset to null and the next
        // test does not find this test's maps.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio481803_cache.dat", null);
        // The support library keeps its LocalBroadcastManager in this static field, bound to the
        // application that created it; clearing it makes the next test build a new one for its own
        // application.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void downloadFromTheMenuEndsDownloadedOnStorageAndSaved() throws Exception {
        String uri = show("song.mp3");
        pick(R.string.audio_context_menu_download);
        waitFor(uri, CacheItem.CacheStatus.DOWNLOADED);
        // Delivers the intents started once the download finished, so the saved map exists by the
        // time it is read back below.
        phone.run();

        File file = new File(cache().getPath(uri));
        // The file has to sit under the mocked external storage mounted in setUp.
        assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertTrue(file.getName().endsWith(".mp3"));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // The first and only request is the download, and it has to ask for audio.
        assertEquals("audio/*", accepts.get(0));
        assertEquals(activity.getString(R.string.cache_status_downloaded), description());
        AudioCacheMap saved = AudioCacheMap.read(activity, "audio_cache.dat");
        assertTrue(saved.isCached(uri));
        assertEquals(file.getName(), saved.getItem(uri).fileName);
        List<String> entries = entries();
        assertTrue(entries.containsAll(List.of("Delete download", "Play")));
        assertFalse(entries.contains("Download") || entries.contains("Stream"));
    }

    @Test
    public void downloadAndPlayStartsTheTrackOnceItIsOnStorage() throws Exception {
        String uri = show("song.mp3");
        pick(R.string.audio_context_menu_download_and_play);
        waitFor(uri, CacheItem.CacheStatus.DOWNLOADED);

        Intent play = null;
        // Drains every started service intent and keeps the last PLAY among them.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if ("com.garnevia.laguiwanfalsoffline.audio.action.PLAY".equals(started.getAction())) {
                play = started;
            }
        }
        // Index 0 because the playlist from show() holds only this one track.
        assertEquals(0, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals("song.mp3", play.getStringExtra(EXTRA + "TITLE"));
        assertTrue(new File(cache().getPath(uri)).exists());
    }

    @Test
    public void downloadWithoutStorageStartsNothingAndShowsNoNotification() {
        String uri = show("song.mp3");
        // Storage is unmounted only after the screen is up, so that only the download meets the
        // missing storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(R.string.audio_context_menu_download);

        // No request reached the server.
        assertTrue(accepts.isEmpty());
        assertFalse(cache().isCached(uri));
        assertNull(shadowOf(cache()).getLastForegroundNotification());
    }

    @Test
    public void anotherCacheFileIsLoadedAgainOnRequest() throws Exception {
        String uri = show("song.mp3");
        AudioCacheMap other = new AudioCacheMap(null);
        // Writing and loading twice with different statuses shows that LOAD_CACHE reads the file
        // again and does not reuse the map from the first load.
        for (CacheItem.CacheStatus status : List.of(CacheItem.CacheStatus.ERROR, CacheItem.CacheStatus.CANCELLED)) {
            other.setStatus(uri, status);
            other.write(activity, "other.dat");
            activity.startService(new Intent(CACHE + "LOAD_CACHE", null, activity, AudioCacheService.class)
                    .putExtra(EXTRA + "FILENAME", "other.dat"));
            phone.run();
            assertEquals(status, AudioCacheService.findMap("other.dat").getStatus(uri));
        }
        // tearDown resets only the two standard names, so this extra map is cleared here.
        AudioCacheService.registerMap("other.dat", null);
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavingIsSavedNextTime() throws Exception {
        String uri = show("song.mp3");
        // ERROR is the value the first save writes out.
        cache().setStatus(uri, CacheItem.CacheStatus.ERROR);
        activity.startService(new Intent(CACHE + "SAVE_CACHE", null, activity, AudioCacheService.class));
        // The cache service starts the saver, which writes the file; its SAVED waits on the main looper.
        phone.deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 1);
        phone.deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 2);
        // Gives the save a moment to begin before the status changes under it.
        Thread.sleep(5);
        // This change arrives while the first save is in flight, and the ONLY_IF_CHANGED save
        // below must still write it.
        cache().setStatus(uri, CacheItem.CacheStatus.CANCELLED);
        phone.run();

        activity.startService(new Intent(CACHE + "SAVE_CACHE", null, activity, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        phone.run();
        assertEquals(CacheItem.CacheStatus.CANCELLED, AudioCacheMap.read(activity, "audio_cache.dat").getStatus(uri));
    }

    @Test
    public void deleteFromTheMenuRemovesTheDownloadedFile() throws Exception {
        String uri = show("song.mp3");
        // Starts the download with a DOWNLOAD intent and not through the menu.
        activity.startService(new Intent(CACHE + "DOWNLOAD", null, activity, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        phone.run();
        waitFor(uri, CacheItem.CacheStatus.DOWNLOADED);
        File file = new File(cache().getPath(uri));
        assertTrue(file.exists());
        pick(R.string.audio_context_menu_play);
        AudioService audio = phone.service(AudioService.class);
        // Once the track is downloaded, playback opens the local file path and not the server URI.
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(audio.player).getDataSource());
        assertEquals(AudioService.State.Playing, audio.getState());

        pick(R.string.audio_context_menu_delete_download);
        assertFalse(file.exists());
        assertFalse(cache().isCached(uri));
        // Deleting returns the item to READY rather than removing it, and the row offers Download
        // again.
        assertEquals(CacheItem.CacheStatus.READY, cache().getItem(uri).status);
        assertEquals("", description());
        assertTrue(entries().contains("Download"));
    }

    @Test
    public void aRefusedMimeTypeEndsInErrorWithNoFile() throws Exception {
        // "page" makes the server answer text/html, which the download refuses.
        String uri = show("page.mp3");
        pick(R.string.audio_context_menu_download);
        waitFor(uri, CacheItem.CacheStatus.ERROR);

        assertFalse(cache().isCached(uri));
        // The cache folder has to be empty, so no partial file is left behind.
        assertEquals(0, new File(cache().currentMap.getFolder()).list().length);
    }

    @Test
    public void cancelFromTheMenuStopsTheDownloadAndDeletesThePartialFile() throws Exception {
        // "slow" holds the response after 1000 bytes, which keeps the item in DOWNLOADING.
        String uri = show("slow.mp3");
        pick(R.string.audio_context_menu_download);
        waitFor(uri, CacheItem.CacheStatus.DOWNLOADING);
        // 1000 of the 50000 bytes have arrived when the stall begins, which is 2 percent.
        assertEquals(activity.getString(R.string.cache_status_downloading, 2), description());
        List<String> entries = entries();
        assertTrue(entries.containsAll(List.of("Cancel download", "Stream")));
        assertFalse(entries.contains("Download") || entries.contains("Delete download"));

        pick(R.string.audio_context_menu_cancel_download);
        // Releasing the server lets the stalled transfer continue or fail, so the download thread
        // can end as cancelled.
        release.countDown();
        waitFor(uri, CacheItem.CacheStatus.CANCELLED);
        // The partial file from the first 1000 bytes has been deleted.
        assertEquals(0, new File(cache().currentMap.getFolder()).list().length);
        assertEquals("", description());
    }

    @Test
    public void theScreensCacheFileIsMergedIntoTheServiceAndDeleted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        // Writes a per-screen cache file, with a downloaded entry, before the screen starts, to
        // stand where the service should look for an older map.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFileName(uri, "old.mp3");
        old.setDownloaded(uri, true);
        old.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        old.write(app, "Audio481803_cache.dat");
        // The folder must exist before Files.write can create the song file in it.
        new File(old.getFolder()).mkdirs();
        Files.write(new File(old.getPath(uri)).toPath(), SONG);

        show("song.mp3");
        assertTrue(cache().isCached(uri));
        assertEquals(activity.getString(R.string.cache_status_downloaded), description());
        // After the merge, the old cache file is deleted and marked as not found.
        assertFalse(app.getFileStreamPath("Audio481803_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(app, "Audio481803_cache.dat"));

        // ONLY_IF_CHANGED still writes, so the merged entry counts as a change that must be saved.
        activity.startService(new Intent(CACHE + "SAVE_CACHE", null, activity, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        phone.run();
        assertTrue(AudioCacheMap.read(app, "audio_cache.dat").isCached(uri));
    }

    /** Starts the screen and gives it, as a loaded playlist, one track served from here. */
    private String show(String name) {
        // Every call starts a new Phone and screen, so a test calls show() once before its other
        // helpers.
        phone = Phone.start();
        activity = phone.activity();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        Playlist.Builder builder = new Playlist.Builder(activity);
        // The playlist id is set before build().
        builder.playlistId = "Audio481803/remote";
        Audio481803_PlaylistManager.setCurrentPlaylist(builder.setTracks(new String[] { uri },
                new String[] { name }, new String[] { "" }, new String[] { "file" }).build());
        // This broadcast makes the screen take up the playlist set just above.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        phone.run();
        return uri;
    }

    private AudioCacheService cache() {
        return phone.service(AudioCacheService.class);
    }

    private void waitFor(String uri, CacheItem.CacheStatus status) throws InterruptedException {
        // 10 second deadline; the assertion message shows the status last seen.
        long end = System.currentTimeMillis() + 10000;
        while (cache().getItem(uri).status != status) {
            assertTrue("status " + cache().getItem(uri).status, System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Runs the main looper so status changes posted there by background work take effect.
            Phone.idle();
        }
    }

    private String description() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Specs of 0 are UNSPECIFIED; the measure and layout give row 0 a view before it is looked
        // up.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return ((TextView) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.row_description))
                .getText().toString();
    }

    /** Long-presses the row and returns the track menu's entries, then closes it. */
    private List<String> entries() {
        Adapter items = openMenu().getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        // Closes the menu, so the next openMenu() gets the new dialog as the latest one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return titles;
    }

    private void pick(int entry) {
        ShadowAlertDialog menu = openMenu();
        Adapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by title text, since the menu exposes only MenuItem titles.
            if (activity.getString(entry).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                menu.clickOnItem(i);
                // Delivers the service intents the click started before returning.
                phone.run();
                return;
            }
        }
        // A missing entry fails the test, which makes the menu's contents part of each check.
        throw new AssertionError("no entry " + activity.getString(entry));
    }

    private ShadowAlertDialog openMenu() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A long press on row 0 opens the track menu as an AlertDialog, and the latest dialog's
        // shadow is returned.
        list.getLayoutManager().findViewByPosition(0).performLongClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }
}
