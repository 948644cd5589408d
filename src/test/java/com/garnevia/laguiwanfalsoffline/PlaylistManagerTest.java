/*
 * Robolectric tests that drive Audio481803_PlaylistManager by handing it LOAD, EXPAND, SAVE and
 * CANCEL intents through onStartCommand, then running its worker looper and the main looper so its
 * local broadcasts arrive. A receiver registered in setUp records each broadcast as its action
 * suffix plus any STATUS extra. Each test checks that record against the status from getStatus,
 * the playlist from getCurrentPlaylist and the playlist file on disk. Saved files are written
 * through Playlist.PlaylistFileLoader, and their savedMillis is moved back to make them look
 * older. setUp has to clear the static state that earlier tests leave behind before anything else
 * runs.
 */
package com.garnevia.laguiwanfalsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio481803_PlaylistManager answering the intents that Audio481803 sends it, and the screen's answer. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of both the action names (PM + "action.LOAD") and the broadcast names (PM +
     * "broadcast.PLAYLIST_SAVED").
     */
    private static final String PM = "com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.";
    /**
     * Extras use a different prefix from PM: it has no "Audio481803." segment.
     */
    private static final String EXTRA = "com.garnevia.laguiwanfalsoffline.PlaylistManager.extra.";
    private static final String FILE = "Audio481803_playlist.json";
    /**
     * Playlist id given to every list built here; assertMatches compares it, and the expanded list
     * is expected to carry it as well.
     */
    private static final String ID = "Audio481803/playlist_913345_636870_481803";
    /**
     * 24 * 60 * 60 * 1000 milliseconds, used as the maximum age of a saved file on LOAD.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order, with entries such as "PLAYLIST_LOADED" or "PLAYLIST_NOT_LOADED
     * STALE".
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private Audio481803_PlaylistManager manager;

    @Before
    public void setUp() {
        // LocalBroadcastManager is a process-wide singleton: drop the one (and the screens) of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // So is the running AudioService that earlier tests left, which keeps a loaded list in step.
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
        // The current playlist is read and set through static methods, so without this a list from
        // an earlier test would break the assertNull checks.
        Audio481803_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(PM + "broadcast." + b);
        }
        // All of an intent's categories must be in the filter for it to match, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Trace: action PM + "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" gives
                // "PLAYLIST_NOT_LOADED STALE"; with no STATUS extra only the suffix is kept.
                broadcasts.add(intent.getAction().substring((PM + "broadcast.").length()) + (status == null ? "" : " " + status));
            }
        }, filter);
        // create() only runs onCreate; intents are then handed in by deliver, which also needs the
        // mServiceLooper field that onCreate sets up.
        manager = Robolectric.buildService(Audio481803_PlaylistManager.class).create().get();
    }

    @Test
    public void loadReadsASavedFileFreshWithinItsAgeAndStaleAfterIt() throws Exception {
        Playlist saved = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS,
                "audio/track3.wav", "audio/track1.wav");
        saved.setCurrentIndex(1);
        // Age 0, so savedMillis is the moment of writing.
        writeFile(saved, 0);

        // 0 ms old against a limit of 86400000 ms, so the file counts as FRESH and is loaded.
        deliver(load(DAY));

        assertEquals(PlaylistStatus.FRESH, Audio481803_PlaylistManager.getStatus(app));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts);
        assertMatches(saved, Audio481803_PlaylistManager.getCurrentPlaylist());

        Playlist fresh = Audio481803_PlaylistManager.getCurrentPlaylist();
        // 2 * DAY = 172800000 ms old, more than DAY, so the next load must report STALE and leave
        // the file unread.
        writeFile(saved, 2 * DAY);
        deliver(load(DAY));

        assertEquals(PlaylistStatus.STALE, Audio481803_PlaylistManager.getStatus(app));
        assertEquals("PLAYLIST_NOT_LOADED STALE", broadcasts.get(1));
        // A stale file does not replace the list that is already loaded: the very same instance is
        // still current.
        assertSame(fresh, Audio481803_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        deliver(load(DAY));

        assertEquals(PlaylistStatus.NOT_FOUND, Audio481803_PlaylistManager.getStatus(app));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts);
        assertNull(Audio481803_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadOfAnUnreadableFileIsAnErrorLoading() throws Exception {
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        // An unterminated JSON array, so reading the file fails.
        out.write("{\"items\": [".getBytes("UTF-8"));
        out.close();

        deliver(load(DAY));

        assertEquals(PlaylistStatus.ERROR_LOADING, Audio481803_PlaylistManager.getStatus(app));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts);
    }

    @Test
    public void aFolderEntryExpandsToItsAssetFilesSortedByName() {
        // The Builder is thrown away at once, so only what its constructor does with the
        // application is used here.
        new Playlist.Builder(app);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, null);

        // Trace: the URL entry is kept as given, while "audio/" ends in a slash and becomes track1
        // to track3, each titled by its file name without ".wav" and given the folder's
        // description "shipped".
        Playlist p = expander.expandTracks(new String[] { "http://127.0.0.1/a.mp3", "audio/" },
                new String[] { "Remote", "Folder" }, new String[] { "one", "shipped" },
                new String[] { "file", "file" }).build();

        assertEquals(ID, p.playlistId);
        assertEquals(Arrays.asList(new AudioItem("http://127.0.0.1/a.mp3", "Remote", "one", AudioItem.Type.FILE),
                new AudioItem("audio/track1.wav", "track1", "shipped", AudioItem.Type.FILE),
                new AudioItem("audio/track2.wav", "track2", "shipped", AudioItem.Type.FILE),
                new AudioItem("audio/track3.wav", "track3", "shipped", AudioItem.Type.FILE)), p.items);
        // A full expansion must not leave the expander marked as cancelled.
        assertFalse(expander.isCancelled());
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesIt() throws Exception {
        // An empty list with id ID is made current before expanding, since the expand intent
        // itself carries no id.
        Audio481803_PlaylistManager.setCurrentPlaylist(playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF));

        deliver(expand());

        // SAVE_AFTER_EXPANDING is true, so a save follows the expansion and its broadcast comes
        // second.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(PlaylistStatus.SAVED, Audio481803_PlaylistManager.getStatus(app));
        Playlist expanded = Audio481803_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, expanded.playlistId);
        // Index 1 is the second entry of each of the four resource arrays.
        assertEquals(new AudioItem("audio/track2.wav", "River Song", "Water over stones", AudioItem.Type.FILE),
                expanded.getItem(1));
        // The saved file must read back as the list held in memory.
        assertMatches(expanded, readFile());
    }

    @Test
    public void cancelStopsALoadWaitingInTheManager() throws Exception {
        writeFile(playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, "audio/track1.wav"), 0);
        // Pausing the worker keeps the LOAD queued, so the CANCEL below arrives while the load is
        // still waiting.
        ShadowLooper worker = shadowOf(ReflectionHelpers.<Looper>getField(manager, "mServiceLooper"));
        worker.pause();

        manager.onStartCommand(load(DAY), 0, 1);
        // CANCEL goes through onStartCommand with start id 2, while the load is still queued
        // behind the paused looper.
        manager.onStartCommand(new Intent(PM + "action.CANCEL", null, app, Audio481803_PlaylistManager.class), 0, 2);
        worker.unPause();
        // With no intents, deliver only drains the worker and main loopers.
        deliver();

        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio481803_PlaylistManager.getStatus(app));
        // A cancelled load is reported as ERROR with CANCELLED_LOADING, not as
        // PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts);
        assertNull(Audio481803_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndFailsWithoutOne() throws Exception {
        Intent save = new Intent(PM + "action.SAVE", null, app, Audio481803_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
        // No current playlist exists yet, so this first save must fail with ERROR_SAVING.
        deliver(save);
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio481803_PlaylistManager.getStatus(app));

        Playlist p = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK, "audio/track2.wav");
        // The artist is set after build(), so the round trip through the file must keep fields
        // that setTracks never fills.
        p.items.get(0).artist = "Artist";
        p.setCurrentIndex(0);
        Audio481803_PlaylistManager.setCurrentPlaylist(p);
        deliver(save);

        assertEquals(PlaylistStatus.SAVED, Audio481803_PlaylistManager.getStatus(app));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING", "PLAYLIST_SAVED"), broadcasts);
        assertMatches(p, readFile());
    }

    @Test
    public void aLoadedPlaylistReplacesTheScreenListWithTheStoredModes() throws Exception {
        // One click on each indicator switches the screen to SHUFFLE and ONE_TRACK, and these
        // modes are expected to override the SEQUENTIAL and OFF stored in the file.
        Phone phone = Phone.start();
        Audio481803 activity = phone.activity();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        phone.run();
        writeFile(playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, "audio/track3.wav", "audio/track2.wav"), 0);

        // Started through the application, not deliver, so phone.run() is what drives the service
        // and the screen's receivers.
        app.startService(load(DAY));
        phone.run();

        Playlist loaded = Audio481803_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.size());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        assertSame(loaded, ((PlaylistAdapter) list.getAdapter()).playlist);
        // The running AudioService must hold the same instance as the manager and the adapter.
        assertSame(loaded, phone.service(AudioService.class).getPlaylist());
        // The screen writes the loaded list back at once.
        assertEquals(PlaylistStatus.SAVED, Audio481803_PlaylistManager.getStatus(app));
        assertTrue(broadcasts.contains("PLAYLIST_SAVED"));
        // Ends the activity's lifecycle so its receivers and service binding do not outlive the
        // test.
        phone.controller.pause().stop().destroy();
    }

    private Intent load(long maxAge) {
        return new Intent(PM + "action.LOAD", null, app, Audio481803_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        // The four array extras are resource ids, not arrays; the manager reads the tracks from
        // resources.
        return new Intent(PM + "action.EXPAND", null, app, Audio481803_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio481803_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio481803_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio481803_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio481803_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Hands the intents to the manager as the system does, waits for its worker and the broadcasts. */
    private void deliver(Intent... intents) {
        for (Intent intent : intents) {
            // Every intent gets start id 1; the tests here do not depend on distinct ids.
            manager.onStartCommand(intent, 0, 1);
        }
        // The worker looper is drained first, because the broadcasts it sends are then delivered
        // on the main looper.
        shadowOf(ReflectionHelpers.<Looper>getField(manager, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Playlist playlist(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat, String... files) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.playlistId = ID;
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Title " + i;
        }
        // The titles array doubles as the descriptions, and null track types are passed.
        return builder.setTracks(files, titles, titles, null).build();
    }

    /** Saves p through its loader, as the manager does, then dates it ageMillis back. */
    private void writeFile(Playlist p, long ageMillis) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.PlaylistFileLoader(p).write(new DataOutputStream(bytes));
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // Trace: a save stamped T with ageMillis 2 * DAY is rewritten as T - 172800000.
        json.put("savedMillis", json.getLong("savedMillis") - ageMillis);
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
    }

    private Playlist readFile() throws Exception {
        Playlist.PlaylistFileLoader loader = new Playlist.PlaylistFileLoader();
        loader.load(app, FILE);
        // The loader's loadTimeMillis must fall within the last 60000 ms, which ties the file to
        // this test run.
        assertTrue(System.currentTimeMillis() - loader.loadTimeMillis < 60000);
        return new Playlist(loader, app);
    }

    private static void assertMatches(Playlist expected, Playlist actual) {
        assertEquals(expected.playlistId, actual.playlistId);
        assertEquals(expected.items, actual.items);
        assertEquals(expected.getCurrentIndex(), actual.getCurrentIndex());
        assertEquals(expected.shuffleMode, actual.shuffleMode);
        assertEquals(expected.repeatMode, actual.repeatMode);
        // The shuffle order is compared as well, so a reload has to restore the same permutation.
        assertEquals(expected.shuffleOrder, actual.shuffleOrder);
    }
}
