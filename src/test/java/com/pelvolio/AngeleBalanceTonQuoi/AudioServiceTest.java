/*
 * Checks AudioService's playback states using ShadowMediaPlayer in place of real media. setUp
 * registers a 1000 ms media info for three URIs, logs four broadcast actions, starts the service
 * with the START action and gives it a three-track playlist. send delivers an action intent and
 * then idles the main looper, so preparation and broadcasts complete. advance moves the looper
 * clock, so position and end of track happen in simulated time. take removes the broadcasts it
 * reads, so each check sees only what arrived after the previous one.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Drives AudioService with the intents the activity sends and checks what it broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.pelvolio.AngeleBalanceTonQuoi.";
    private static final String[] URIS = {"http://localhost:8000/a.wav", "http://localhost:8000/b.wav",
            "http://localhost:8000/c.wav"};
    private static final String[] TITLES = {"Alpha", "Beta", "Gamma"};
    /**
     * Each registered source lasts this many milliseconds, so advance(DURATION) plays a track to
     * its end.
     */
    private static final int DURATION = 1000;

    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String uri : URIS) {
            // Only these URIs get a MediaInfo. Any other source has none and is refused by the
            // player, which the failure test relies on.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PREFIX + "broadcast.POSITION_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class, new Intent(PREFIX + "audio.action.START"))
                .create().startCommand(0, 1).get();
        playlist = playlist(URIS, TITLES);
        service.setPlaylist(playlist);
    }

    private static Playlist playlist(String[] uris, String[] titles) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "test";
        String[] types = new String[uris.length];
        Arrays.fill(types, "audio");
        // The titles array fills both of the first two text arrays, and every track has the type
        // "audio".
        builder.setTracks(uris, titles, titles, types);
        return builder.build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(PREFIX + "audio.action." + action);
        // A negative index leaves out TRACK_INDEX, so PLAY resumes the current track instead of
        // choosing one.
        if (trackIndex >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Takes the broadcasts of one action received so far, as their string extra. */
    private List<String> take(String action, String extra) {
        List<String> values = new ArrayList<String>();
        // Iterating over a copy lets matching intents be removed from broadcasts without
        // disturbing the loop.
        for (Intent intent : new ArrayList<Intent>(broadcasts)) {
            if ((PREFIX + "broadcast." + action).equals(intent.getAction())) {
                values.add(intent.getStringExtra(PREFIX + "extra." + extra));
                broadcasts.remove(intent);
            }
        }
        return values;
    }

    private List<String> states() {
        return take("STATE_CHANGED", "STATE");
    }

    @Test
    public void playWithTrackIndexPreparesThenPlaysThatTrack() {
        // Called without idling, so preparation has not finished yet. The state is Preparing and
        // isPrepared is false until idle() lets it complete.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(PREFIX + "extra.TRACK_INDEX", 1), 0, 1);
        assertEquals(AudioService.State.Preparing, service.getState());
        assertFalse(service.isPrepared());
        idle();

        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(Arrays.asList("Beta"), take("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying() && service.isPrepared() && service.isStreaming());
        assertEquals("Beta", service.getNowPlayingText());
        assertEquals(URIS[1], service.getCurrentItem().uri);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(DURATION, service.getDuration());
        assertEquals(AudioService.State.Playing, playlist.playerState);
    }

    @Test
    public void pauseKeepsPositionAndPlayResumes() {
        send("PLAY", 0);
        // Worked example: 300 ms of play, then a pause, so the 500 ms that follow add nothing and
        // the position stays 300. Resuming for 100 ms gives 400. PLAY with index 0 while track 0
        // is paused resumes rather than restarting, so the position stays 400.
        advance(300);
        send("PAUSE", -1);
        advance(500);
        assertEquals(300, service.getCurrentPosition());
        broadcasts.clear();

        // Without an index PLAY resumes; the play button's index of the paused track does too.
        send("PLAY", -1);
        advance(100);
        assertEquals(400, service.getCurrentPosition());
        send("PAUSE", -1);
        send("PLAY", 0);
        assertEquals(400, service.getCurrentPosition());
        // No Preparing state and no text change appear, which shows that resuming reuses the
        // prepared player.
        assertEquals(Arrays.asList("Playing", "Paused", "Playing"), states());
        assertTrue(take("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").isEmpty());
    }

    @Test
    public void seekMovesThePlayerAndBroadcastsThePosition() {
        send("PLAY", 0);
        broadcasts.clear();
        // A seek broadcasts exactly one event, carrying the new position in its SEEK_POSITION
        // extra.
        service.seekTo(600);
        idle();
        assertEquals(600, service.getCurrentPosition());
        assertEquals(1, broadcasts.size());
        assertEquals(600, broadcasts.get(0).getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void stopReleasesThePlayerAndClearsTheText() {
        send("PLAY", 0);
        states();
        take("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT");
        // Stopping releases the player. The position reads -1 and the now-playing text is
        // broadcast as the empty string.
        send("STOP", -1);

        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals(Arrays.asList(""), take("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() {
        send("PLAY", 0);
        send("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Beta", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // Previous moves from 1 back to 0, and a second previous goes from 0 to the last track, 2.
        send("PREVIOUS", -1);
        send("PREVIOUS", -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Gamma", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffleModes() {
        // Repeat off: the next track plays, and after the last one playback stops.
        send("PLAY", 1);
        // The end of track 1 moves on to 2. The end of track 2, the last one, stops playback and
        // leaves the index at 2.
        advance(DURATION);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        states();
        advance(DURATION);
        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals(2, playlist.getCurrentIndex());

        // Repeat one: the same track again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        advance(DURATION);
        assertEquals(1, playlist.getCurrentIndex());
        // With repeat set to one track, the end of track 1 prepares and plays the same track
        // again, so each state appears twice.
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());

        // Repeat all: past the last track back to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Ending track 2 with repeat set to all tracks wraps around to track 0.
        send("PLAY", 2);
        advance(DURATION);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Shuffle: the playlist's shuffle order, stopping after its last entry.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With shuffle order 2, 0, 1, playing track 2 then moves to 0 and then to 1. Ending 1, the
        // last entry in the order, stops playback.
        playlist.shuffleOrder = new ArrayList<Integer>(Arrays.asList(2, 0, 1));
        send("PLAY", 2);
        advance(DURATION);
        assertEquals(0, playlist.getCurrentIndex());
        advance(DURATION);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Beta", service.getNowPlayingText());
        advance(DURATION);
        assertTrue(service.isStopped());
    }

    @Test
    public void failedSourcesStopWithAnErrorNamingTheTrack() {
        // A data source the player refuses.
        service.setPlaylist(playlist(new String[] {"http://localhost:8000/missing.wav"}, new String[] {"Delta"}));
        send("PLAY", 0);
        assertTrue(service.isStopped());
        List<String> errors = take("ERROR", "ERROR_MESSAGE");
        assertEquals(Arrays.asList(service.getString(R.string.error_playing_track, "Delta")), errors);
        assertTrue(errors.get(0).contains("Delta"));

        // An error reported by the player while playing.
        String uri = "http://localhost:8000/broken.wav";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // The registered info makes the player report an error 200 ms into playback, which
        // advance(300) passes.
        info.scheduleErrorAtOffset(200, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), info);
        service.setPlaylist(playlist(new String[] {uri}, new String[] {"Echo"}));
        send("PLAY", 0);
        states();
        advance(300);
        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals(Arrays.asList(service.getString(R.string.error_playing_track, "Echo")),
                take("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void loadedPlaylistGoesToARunningServiceWithoutOne() {
        // onPlaylistLoaded is called statically and reaches the running service, which has no
        // playlist.
        service.setPlaylist(null);
        AudioService.onPlaylistLoaded(playlist);
        idle();
        assertSame(playlist, service.getPlaylist());

        Playlist other = playlist(URIS, TITLES);
        // The service already holds a playlist, so an expanded one does not replace it.
        AudioService.onPlaylistExpanded(other);
        idle();
        assertSame(playlist, service.getPlaylist());
        // After onDestroy, a loaded playlist no longer reaches the service, even though its
        // playlist is null.
        service.onDestroy();
        service.setPlaylist(null);
        AudioService.onPlaylistLoaded(other);
        idle();
        assertNull(service.getPlaylist());
    }
}
