/*
 * Drives the player screen through Phone: taps on rows, buttons and menu items start service
 * intents, and run() delivers them to a real AudioService. Assertions then read the service's
 * state, index and position, along with the visible controls. Track time passes by advancing the
 * main looper clock with idleFor, and since Phone gives every track 65000 ms, finishTrack()
 * reaches the end of any track. The tests rely on the screen starting with three tracks in rows 0
 * to 2, and one test adds a fourth. They cover pause and resume, stop, repeat and shuffle,
 * seeking, a failing source, scrolling to the current track, rotation and a PLAY intent for
 * another playlist.
 */
package com.garnevia.laguiwanfalsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Phone phone;
    private Audio481803 activity;
    private AudioService service;

    /**
     * Each test calls start() or builds its own Phone first, because the helpers below read these
     * fields.
     */
    private void start() {
        phone = Phone.start();
        activity = phone.activity();
        service = phone.service(AudioService.class);
    }

    /**
     * Returns null for a position that the list has not laid out.
     */
    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Runs the phone after the click so the intents it started reach the services.
     */
    private void tap(int id) {
        activity.findViewById(id).performClick();
        phone.run();
    }

    private void tapRow(int position) {
        row(position).performClick();
        phone.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Lets the playing track run to its end. */
    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Phone.DURATION));
        phone.run();
    }

    /**
     * Checks the state, the index and the title in the controls all together, so the service and
     * the screen cannot disagree.
     */
    private void assertPlaying(int index) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getItem(index).title, text(R.id.track_title));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsShowIt() {
        start();
        tapRow(1);

        assertPlaying(1);
        assertEquals("River Song", service.getNowPlayingText());
        assertEquals(Phone.DURATION, service.getDuration());
        // 65000 ms is 65 seconds, which is 1 minute and 5 seconds, so "1:05".
        assertEquals("1:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        // The activated flag marks the row of the current track.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void aLaunchTrackPlaysOnceAndARotationLeavesItPlaying() {
        // The launch extra asks for track 1 to start playing.
        phone = Phone.start(new Intent(RuntimeEnvironment.getApplication(), Audio481803.class).putExtra("AutoPlayTrack", 1));
        activity = phone.activity();
        service = phone.service(AudioService.class);
        assertPlaying(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        // recreate() stands in for a rotation; the position check below proves the launch extra
        // did not restart the track.
        phone.controller.recreate();
        phone.run();
        activity = phone.activity();
        assertPlaying(1);
        // About 3000 ms played before the rotation, allowing 200 ms either way.
        assertEquals(3000, service.getCurrentPosition(), 200);
    }

    @Test
    public void goToCurrentTrackScrollsThePlayingRowIntoView() {
        start();
        // With nothing playing, the menu item only shows a toast.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        tapRow(2);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list is scrolled to the top and laid out one row high, so row 2 is off screen and
        // has no view.
        list.scrollToPosition(0);
        layoutOneRowHigh(list);
        assertNull(row(2));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        // A new layout after the menu click puts the playing row 2 on screen.
        layoutOneRowHigh(list);
        assertTrue(row(2).isActivated());
    }

    private static void layoutOneRowHigh(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 60);
    }

    @Test
    public void pauseShowsPlayAndBlinksPlayResumesAndMenuStopStops() {
        start();
        tapRow(0);
        // Plays 3000 ms before pausing, so resuming can be checked against that position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        tap(R.id.pause);

        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        int shown = visibility(R.id.time_current);
        // While paused, the current time flips visibility after 500 ms and is back to its first
        // state after 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, visibility(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shown, visibility(R.id.time_current));

        tap(R.id.play);
        assertPlaying(0);
        // Play resumes near the paused position instead of restarting the track.
        assertEquals(3000, service.getCurrentPosition(), 200);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        phone.run();
        assertEquals(AudioService.State.Stopped, service.getState());
        // After stop, the position reads -1 and the controls clear.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        start();
        // Row 2 is the last track, so its end tests what the repeat mode does.
        tapRow(2);
        // The first tap sets repeat to one track.
        tap(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        finishTrack();
        assertPlaying(2);
        // Repeating one track restarts it from the beginning.
        assertTrue(service.getCurrentPosition() < 200);

        // The second tap repeats all songs, so the end of the last track wraps to row 0.
        tap(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        finishTrack();
        assertPlaying(0);

        tapRow(2);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_off));
        // The mode chosen from the menu is kept in shared preferences as "OFF".
        assertEquals("OFF", activity.getSharedPreferences("com.garnevia.laguiwanfalsoffline.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        finishTrack();
        assertEquals(AudioService.State.Stopped, service.getState());
        // With repeat off, the last track stops and stays current instead of moving on.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousFollowTheShuffleOrder() {
        start();
        tap(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The service's shuffle order is read after shuffle is on; next and prev follow it and not
        // the row numbers.
        List<Integer> order = service.getPlaylist().shuffleOrder;

        tapRow(order.get(0));
        tap(R.id.next);
        assertPlaying(order.get(1));
        tap(R.id.next);
        assertPlaying(order.get(2));
        // Playback stops after the third track in shuffle order ends.
        finishTrack();
        assertEquals(AudioService.State.Stopped, service.getState());
        // Prev goes back one step in the shuffle order, even from the stopped state.
        tap(R.id.prev);
        assertPlaying(order.get(1));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        start();
        tapRow(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The seek bar's maximum is the track duration in milliseconds.
        assertEquals(Phone.DURATION, bar.getMax());
        float x = bar.getWidth() / 2f;
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the bar's middle act as a tap there.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        phone.run();

        int position = service.getCurrentPosition();
        // Half of 65000 is 32500; the wide range allows for the bar's padding and thumb.
        assertTrue(position > 20000 && position < 45000);
        assertEquals(bar.getProgress(), position, 200);
        // The current time shows the bar's progress in TimeFormatter's format.
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
        assertPlaying(0);
    }

    @Test
    public void aTrackThatCannotPlayShowsTheError() {
        start();
        String uri = "http://127.0.0.1:9/lost.mp3";
        // The shadow player throws this IOException when given this URI, so the track cannot
        // start.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("unreachable"));
        // Adds the failing track straight to the service's playlist, as a fourth row.
        service.getPlaylist().items.add(new AudioItem(uri, "Lost Radio", "", AudioItem.Type.FILE));
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getAdapter().notifyDataSetChanged();
        // Lays out 800 px high so that row 3 has a view to tap.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        tapRow(3);

        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Lost Radio", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void aPlayIntentForAnotherPlaylistLoadsItThenPlays() throws Exception {
        start();
        Context app = RuntimeEnvironment.getApplication();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.playlistId = "Other/list";
        // Builds a second playlist of two tracks and writes it to other.json, which the screen's
        // playlist is not.
        Playlist other = builder.setTracks(new String[] { "audio/track3.wav", "audio/track1.wav" },
                new String[] { "Far", "Near" }, null, null).build();
        try (DataOutputStream os = new DataOutputStream(app.openFileOutput("other.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFileLoader(other).write(os);
        }
        // The PLAY intent names a playlist id the service does not hold, and carries a
        // PendingIntent that loads it from other.json.
        Intent play = new Intent("com.garnevia.laguiwanfalsoffline.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.garnevia.laguiwanfalsoffline.extra.TRACK_INDEX", 1);
        play.putExtra("com.garnevia.laguiwanfalsoffline.extra.PLAYLIST_ID", "Other/list");
        play.putExtra("com.garnevia.laguiwanfalsoffline.extra.TITLE", "Near");
        play.putExtra("com.garnevia.laguiwanfalsoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7,
                Audio481803_PlaylistManager.createLoadIntent(app, "other.json"), 0));
        // Sending through a PendingIntent records a started service intent, which run() then
        // delivers.
        PendingIntent.getService(app, 8, play, 0).send();
        phone.run();

        // The service loaded the other playlist before playing, and index 1 is "Near".
        assertEquals("Other/list", service.getPlaylist().playlistId);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Near", service.getCurrentItem().title);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
