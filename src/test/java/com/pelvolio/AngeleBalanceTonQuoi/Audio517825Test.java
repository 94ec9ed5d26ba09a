/*
 * Exercises the launcher activity as a user would. setUp serves files from stubs/server over HTTP
 * on port 8000, builds the activity and runs AppHost until the playlist status is SAVED. Each test
 * then clicks views, menu items or context menu entries and checks texts, visibility, colour
 * filters, toasts and dialogs. The row helper lays out the list so its rows exist, and trackInfo
 * opens the track-info dialog for one row. tearDown closes the host before stopping the server.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The launcher activity as a user meets it, with the stand-in server's files served from the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio517825Test {
    private HttpServer server;
    private AppHost host;
    private Audio517825 activity;

    @Before
    public void setUp() throws Exception {
        // The port is fixed, and create throws if it is already in use, which fails every test in
        // setUp.
        server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        server.createContext("/", exchange -> {
            // The request path is appended to stubs/server, relative to the working directory. For
            // example, a request for /a/b reads stubs/server/a/b.
            Path file = Paths.get("stubs/server" + exchange.getRequestURI().getPath());
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // A missing or empty file answers 404 with length -1, which HttpServer treats as no
            // body. A non-empty file answers 200 with its exact byte count.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        host = new AppHost();
        activity = Robolectric.buildActivity(Audio517825.class).setup().get();
        // Only SAVED is accepted, so every test starts from a playlist that was fetched and
        // stored. If that never happens, the test fails here in setUp.
        assertTrue(host.runUntil(() -> Audio517825_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED, 20000));
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list is laid out again on each call, so rows reflect any adapter change since the
        // previous call.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensOnItsPlaylistWithStoppedControls() {
        assertEquals(activity.getString(R.string.Audio517825_activity_title), activity.getSupportActionBar().getTitle());
        String[] titles = {"Tone", "Remote Tone", "Live Stream", "Episode 1", "Episode 2"};
        // Five items in a fixed order. row(i) relies on all five fitting inside the 4000-pixel
        // layout.
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertTrue(!shown(R.id.pause));
        // Shuffle and repeat are off: their colour is not the play button's
        ImageButton play = (ImageButton) activity.findViewById(R.id.play);
        ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
        // An indicator counts as on when its colour filter equals the play button's, so both
        // differing here means both start off.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertNotEquals(play.getColorFilter(), repeat.getColorFilter());

        shuffle.performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        // Each repeat click moves one step through current song, all songs and off. After three
        // clicks it is off again, which the final filter check confirms.
        String[] repeatToasts = {activity.getString(R.string.repeating_current_song),
                activity.getString(R.string.repeating_all_songs), activity.getString(R.string.repeat_is_off)};
        for (String toast : repeatToasts) {
            repeat.performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        assertNotEquals(play.getColorFilter(), repeat.getColorFilter());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        // The first row is Tone. The click starts playback, which finishes asynchronously, hence
        // the wait below.
        row(0).performClick();
        // Playing, not still preparing (a pause is only taken while playing): the length is shown
        assertTrue(host.runUntil(() -> shown(R.id.pause) && "Tone".equals(text(R.id.track_title))
                && !"0:00".equals(text(R.id.time_total)), 10000));
        assertTrue(!shown(R.id.play));

        // Pause and play swap visibility each time, so each wait looks for the button that should
        // appear.
        activity.findViewById(R.id.pause).performClick();
        assertTrue(host.runUntil(() -> shown(R.id.play), 5000));
        activity.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(() -> shown(R.id.pause), 5000));

        activity.findViewById(R.id.next).performClick();
        assertTrue(host.runUntil(() -> "Remote Tone".equals(text(R.id.track_title)), 10000));

        // Stop is only reached through the options menu. Afterwards the title falls back to the
        // no_track string.
        shadowOf(activity).clickMenuItem(R.id.stop);
        assertTrue(host.runUntil(() -> shown(R.id.play)
                && activity.getString(R.string.no_track).equals(text(R.id.track_title)), 5000));
    }

    @Test
    public void refreshExpandsAgainWithItsProgressShownMeanwhile() {
        // Selecting refresh expands the item's action view, which shows progress while the
        // playlist is fetched again.
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        Playlist before = Audio517825_PlaylistManager.getLoadedPlaylist();
        activity.onOptionsItemSelected(refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        // The wait needs both a different Playlist object and a collapsed action view, so it
        // cannot pass on the old playlist or while still loading.
        assertTrue(host.runUntil(() -> Audio517825_PlaylistManager.getLoadedPlaylist() != before
                && !MenuItemCompat.isActionViewExpanded(refresh), 20000));
        // The reloaded playlist still has five items, because the server's files are unchanged.
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    private View trackInfo(int position) {
        // The row's context menu is built into a ContextMenuBuilder, as a long press would, and
        // its first item must be the track-info entry.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
        activity.onContextItemSelected(menu.getItem(0));
        // The dialog is filled after the item is selected, so the wait polls until the latest
        // dialog exists and contains its title view.
        assertTrue(host.runUntil(() -> activity.findViewById(android.R.id.content) != null
                && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 10000));
        // Returning the scroll view means the text lookups below search only inside the dialog.
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // An invisible view reads as the empty string, so comparing with "" checks that a section
        // is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndFallsBackWithoutIt() {
        // Row 2 is Live Stream. Its title is followed by the stream's current artist and song, and
        // the Shoutcast section includes the bitrate formatted into metadata_bitrate, here 128.
        View info = trackInfo(2);
        assertTrue(text(info, R.id.title_text).startsWith("Live Stream"));
        assertTrue(text(info, R.id.title_text).endsWith("Stand-in Artist - Stand-in Song"));
        assertTrue(text(info, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
        assertEquals("A Shoutcast live stream", text(info, R.id.description_text));

        ShadowDialog.getLatestDialog().dismiss();
        // With the server stopped, the stream status cannot be fetched. removeDialog(2) drops the
        // activity's managed dialog with that id, so the next trackInfo builds a fresh dialog
        // instead of reusing the filled one.
        server.stop(0);
        activity.removeDialog(2);
        info = trackInfo(2);
        // Without stream data, the title is the bare row title and the Shoutcast section is
        // hidden.
        assertEquals("Live Stream", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.shoutcast_text));

        ShadowDialog.getLatestDialog().dismiss();
        activity.removeDialog(2);
        // Row 0 is not a stream, so its title and description come from the playlist alone.
        info = trackInfo(0);
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("A short tone bundled with the app", text(info, R.id.description_text));
    }
}
