package com.garnevia.laguiwanfalsoffline;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app in Robolectric, its host, with Phone playing the phone's part, and
 * prints what the screen shows. It asserts nothing. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Audio481803 screen = Phone.start().activity();
        System.out.println("== " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            System.out.println((i + 1) + ". " + text(row.itemView, R.id.row_title) + " - "
                    + text(row.itemView, R.id.row_description));
        }
        System.out.println("[" + text(screen.getWindow().getDecorView(), R.id.track_title) + "] "
                + text(screen.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(screen.getWindow().getDecorView(), R.id.time_total));
    }

    private static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
