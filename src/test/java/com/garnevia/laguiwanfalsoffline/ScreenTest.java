/*
 * Launches the screen through Phone.start and checks what it shows before any action: the toolbar
 * title, the shipped tracks in order, and idle playback controls.
 */
package com.garnevia.laguiwanfalsoffline;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void opensWithTheShippedTracksInOrderAndIdleControls() {
        Audio481803 activity = Phone.start().activity();

        assertEquals("Music", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Three shipped tracks, so three rows, whose titles are checked in list order below.
        assertEquals(3, list.getAdapter().getItemCount());
        String[] titles = { "Morning Light", "River Song", "Night Drive" };
        for (int i = 0; i < titles.length; i++) {
            View row = list.getLayoutManager().findViewByPosition(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        // With nothing playing, the track label shows the no-track string and both times read
        // "0:00".
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        // When idle, only the play button is shown; the pause button is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    private static String text(Audio481803 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
