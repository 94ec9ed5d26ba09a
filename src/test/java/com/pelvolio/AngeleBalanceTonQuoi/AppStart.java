/*
 * Launches the main activity under Robolectric and runs AppHost until the playlist status is SAVED
 * or FRESH. It then lays out the track list by hand and prints the action bar title, each row's
 * title and description, the now-playing title with its two times, and whether play and pause are
 * visible.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher would, with Robolectric as the Android host and AppHost doing
 * the host's part, and prints what the screen shows. Run it with the stand-in server up (README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        AppHost host = new AppHost();
        Audio517825 activity = Robolectric.buildActivity(Audio517825.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Either status ends the wait. This run only prints, so a freshly fetched playlist serves
        // as well as a stored one, whereas Audio517825Test accepts only SAVED.
        host.runUntil(() -> Audio517825_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED
                || Audio517825_PlaylistManager.getStatus(activity) == PlaylistStatus.FRESH, 30000);
        host.run(200);
        // RecyclerView creates row views only during layout, so the list is measured and laid out
        // at 1080 by 4000 pixels. Without this, getChildCount stays 0 and no rows are printed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        System.out.println("Title:    " + activity.getSupportActionBar().getTitle());
        // Only rows that fit in the 4000-pixel height become children, so this loop can print
        // fewer rows than the adapter holds.
        for (int row = 0; row < list.getChildCount(); row++) {
            View rowView = list.getChildAt(row);
            System.out.println("Row " + (row + 1) + ":    " + text(rowView, R.id.track_row_title)
                    + " | " + text(rowView, R.id.track_row_description));
        }
        System.out.println("Playing:  " + text(activity.getWindow().getDecorView(), R.id.track_title)
                + "  " + text(activity.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
        System.out.println("Play button " + visibility(activity.findViewById(R.id.play))
                + ", pause button " + visibility(activity.findViewById(R.id.pause)));
        host.close();
    }

    private static String text(View parent, int id) {
        // String.valueOf prints "null" for a null text instead of throwing, but an id missing from
        // the parent still throws once the null view is dereferenced.
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    private static String visibility(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
