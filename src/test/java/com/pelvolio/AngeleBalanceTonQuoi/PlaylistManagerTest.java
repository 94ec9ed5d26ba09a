/*
 * Robolectric tests that call Audio517825_PlaylistManager's onHandleIntent directly with LOAD and
 * EXPAND intents, collect the local broadcasts it sends back, and check the published playlist,
 * the saved JSON file and the reported status; the last two tests check how Playlist's next and
 * previous move through tracks under the repeat and shuffle modes. A local HttpServer on port 8000
 * serves FEED at /feed.xml, or a 404 when feedAvailable is false, and the podcast_feed entry of
 * the sample track resources must point at that address. Each helper clears the broadcast list,
 * runs the handler on the test thread, then idles the main looper so that the queued local
 * broadcasts reach the receiver before any assertion. The loaded playlist is static state shared
 * through the manager's class: expand() sets it before every EXPAND, and a test that wants LOAD to
 * read the file resets it to null first.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Audio517825_PlaylistManager's LOAD and EXPAND jobs, and the play order rules of Playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action names are built as PREFIX plus "action." or "broadcast." and the name, for example
     * PREFIX + "broadcast.PLAYLIST_SAVED".
     */
    private static final String PREFIX = "com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.";
    /**
     * Extra keys use this separate prefix, which lacks the Audio517825 segment that the action
     * names carry, so the two cannot be swapped.
     */
    private static final String EXTRA = "com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.";
    /**
     * The file lives in the app's private storage and is reached through openFileInput and
     * openFileOutput in read and write.
     */
    private static final String FILE = "Audio517825_playlist.json";
    /**
     * expand() sets this id on the builder, and expandReplacesFeedWithEpisodesSavesAndLoadsFresh
     * expects the expanded playlist to keep it.
     */
    private static final String ID = "Audio517825/playlist_957250_612866_517825";
    /**
     * These are the enclosure urls in FEED, so they are the episode uris expected after expanding,
     * in feed order.
     */
    private static final String E1 = "http://localhost:8000/e1.wav";
    private static final String E2 = "http://localhost:8000/e2.wav";
    // Plain RSS 2.0: an item without enclosure is skipped, itunes: elements are ignored.
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Feed</title>"
            + "<item><title>E1</title><description>D1</description>"
            + "<enclosure url=\"" + E1 + "\" type=\"audio/wav\"/></item>"
            + "<item><title>Text only</title><description>none</description></item>"
            + "<item><title>E2</title><itunes:title>Wrong</itunes:title><description>D2</description>"
            + "<enclosure url=\"" + E2 + "\" type=\"audio/wav\"/></item>"
            + "</channel></rss>";

    private Context context;
    private HttpServer server;
    /**
     * The server handler reads this flag on the server's own thread, hence volatile; JUnit makes a
     * new instance per test, so each test starts with the feed available.
     */
    private volatile boolean feedAvailable = true;
    private Audio517825_PlaylistManager manager;
    /**
     * Filled by the receiver when the main looper is idled; load() and expand() clear it, so it
     * only ever holds one job's broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // The port is fixed because both FEED and the track resource hard-code localhost:8000;
        // create fails if another process already holds it.
        server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = FEED.getBytes("UTF-8");
                // Only the exact path /feed.xml gets the feed; any other path gets a 404 with no
                // body, since -1 declares no response body.
                if (feedAvailable && "/feed.xml".equals(exchange.getRequestURI().getPath())) {
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // The receiver listens for all five result broadcasts, so a test can assert both which
        // ones arrive and their order.
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // An intent matches only if all its categories are in the filter, so adding
        // CATEGORY_DEFAULT lets broadcasts that carry it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The service is only created, never started; every job runs through the direct
        // onHandleIntent calls in the helpers.
        manager = Robolectric.buildService(Audio517825_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Stopping with no delay frees port 8000 for the next test's setUp.
        server.stop(0);
    }

    @Test
    public void loadOfMissingFileReportsNotFound() {
        // With no file present, LOAD must answer PLAYLIST_NOT_LOADED with STATUS NOT_FOUND.
        context.deleteFile(FILE);
        Intent result = load();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandReplacesFeedWithEpisodesSavesAndLoadsFresh() {
        // AudioService is created before expanding and holds no playlist, so the assertion below
        // checks that it takes the expanded one.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        Playlist expanded = expand();
        // The running service, holding no playlist, takes the expanded one.
        assertSame(expanded, audio.get().getPlaylist());
        audio.destroy();
        // The text-only item in FEED has no enclosure, so only E1 and E2 replace the feed entry,
        // and the other sample tracks keep their places.
        assertEquals(expectedUris(Arrays.asList(E1, E2)), uris(expanded));
        // The episode is found by uri, not by a fixed index, because the number of tracks ahead of
        // it comes from the resources.
        AudioItem episode = expanded.getItem(uris(expanded).indexOf(E2));
        // The title comes from the plain title element: the item's itunes:title says "Wrong".
        assertEquals("E2", episode.title);
        assertEquals("D2", episode.description);
        assertEquals(AudioItem.TrackType.AUDIO, episode.trackType);
        assertEquals(ID, expanded.id);
        // expand() cleared the list beforehand, so exactly these two broadcasts, EXPANDED then
        // SAVED, are expected.
        assertEquals(Arrays.asList(PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED"),
                actions());
        assertEquals(PlaylistStatus.SAVED, Audio517825_PlaylistManager.getStatus(manager));

        // With the static playlist cleared, LOAD has to read the file just saved; it is younger
        // than the 24-hour limit, so the status is FRESH.
        Audio517825_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", load().getAction());
        assertEquals(PlaylistStatus.FRESH, Audio517825_PlaylistManager.getStatus(manager));
        // The items are compared by equality, since loading builds new objects from the JSON.
        assertEquals(expanded.items, Audio517825_PlaylistManager.getLoadedPlaylist().items);
    }

    @Test
    public void oldOrMalformedFileIsNotLoaded() throws Exception {
        expand();
        JSONObject json = new JSONObject(read(FILE));
        // A save time 25 hours back exceeds the 86400000 ms (24 hours) limit that load() sends, so
        // the file is reported STALE.
        json.put("savedAtMillis", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        write(FILE, json.toString());
        Intent result = load();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("STALE", result.getStringExtra(EXTRA + "STATUS"));

        // A FAILED read sets no status: it stays LOADING.
        write(FILE, "{\"items\": [");
        result = load();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("LOADING", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void unreadableFeedKeepsTheOtherTracks() {
        // With /feed.xml answering 404, the feed entry is dropped with no episodes in its place,
        // and every other track is kept.
        feedAvailable = false;
        assertEquals(expectedUris(Collections.<String>emptyList()), uris(expand()));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist(Playlist.ShuffleMode.SEQUENTIAL, 3);
        // A new playlist has no selection (-1), and a manual next from there selects track 0.
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals(0, playlist.next(Playlist.AdvanceType.MANUAL));
        // Index 2 is the last of the three tracks, so the next automatic advance reaches the end.
        playlist.setCurrentIndex(2);
        // OFF: the end of the last track ends the playlist, the selection stays.
        assertEquals(-1, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        // A manual next wraps from the last track to 0 even with repeat off, and previous from 0
        // wraps back to 2.
        assertEquals(0, playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, an automatic advance from 2 wraps to 0, and the next one goes to 1.
        assertEquals(0, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(1, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 1 on an automatic advance, but a manual next still moves on to
        // 2.
        assertEquals(1, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.next(Playlist.AdvanceType.MANUAL));
    }

    @Test
    public void shuffleModePlaysInShuffleOrder() {
        Playlist playlist = playlist(Playlist.ShuffleMode.SHUFFLE, 5);
        // Copied so that the checks do not depend on later changes to shuffleOrder; sorted, it
        // must be exactly 0 to 4, one of each.
        List<Integer> order = new ArrayList<Integer>(playlist.shuffleOrder);
        List<Integer> sorted = new ArrayList<Integer>(order);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);
        // Starting from no selection, automatic advances visit the shuffle order from its first
        // position to its last.
        for (int position = 0; position < 5; position++) {
            assertEquals((int) order.get(position), playlist.next(Playlist.AdvanceType.AUTOMATIC));
        }
        assertEquals(-1, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        // After the end the selection stays on order[4], so previous steps back to order[3] in
        // shuffle order, not in track order.
        assertEquals((int) order.get(3), playlist.previous());
    }

    /** Sends LOAD as the activity does and returns the last broadcast. */
    private Intent load() {
        // MAX_AGE_MILLISECS of 86400000 is 24 hours; the last broadcast is returned, and get
        // throws if the job sent none.
        broadcasts.clear();
        Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Audio517825_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /** Publishes an empty playlist and sends EXPAND as the activity's expandPlaylist does. */
    private Playlist expand() {
        broadcasts.clear();
        // An empty AUTOMATIC playlist with ID is published as the loaded one; the helper then
        // returns whatever playlist is loaded once the job and its broadcasts are done.
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = ID;
        builder.type = Playlist.Type.AUTOMATIC;
        Audio517825_PlaylistManager.setLoadedPlaylist(builder.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, context, Audio517825_PlaylistManager.class);
        // Four parallel resource arrays give each sample track's file, title, description and
        // type, in the same order.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio517825_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio517825_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio517825_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio517825_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return Audio517825_PlaylistManager.getLoadedPlaylist();
    }

    /** The sample track files in order, each podcast feed replaced by the given episodes. */
    private List<String> expectedUris(List<String> episodes) {
        // The sample tracks in order, with each podcast_feed entry replaced by the given episodes;
        // the feed entry's file must be the local feed URL, so a change in the resources fails
        // here.
        String[] files = context.getResources().getStringArray(R.array.Audio517825_track_files);
        String[] types = context.getResources().getStringArray(R.array.Audio517825_track_types);
        List<String> uris = new ArrayList<String>();
        for (int index = 0; index < files.length; index++) {
            if ("podcast_feed".equals(types[index])) {
                assertEquals("http://localhost:8000/feed.xml", files[index]);
                uris.addAll(episodes);
            } else {
                uris.add(files[index]);
            }
        }
        return uris;
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<String>();
        for (AudioItem item : playlist.items) {
            uris.add(item.uri);
        }
        return uris;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Builds count tracks named track0.wav, track1.wav and so on, passing the same array for
     * files, titles and descriptions, all of type "audio".
     */
    private Playlist playlist(Playlist.ShuffleMode mode, int count) {
        String[] files = new String[count];
        for (int index = 0; index < count; index++) {
            files[index] = "track" + index + ".wav";
        }
        String[] types = new String[count];
        Arrays.fill(types, "audio");
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.shuffleMode = mode;
        return builder.setTracks(files, files, files, types).build();
    }

    private String read(String name) throws IOException {
        // Reads the whole private file in 4096-byte chunks and decodes it as UTF-8.
        InputStream in = context.openFileInput(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    private void write(String name, String text) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
