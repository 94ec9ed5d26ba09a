/*
 * Owns one MediaPlayer and drives it through the states Stopped, Preparing, Playing and Paused for
 * the tracks of the playlist it holds. Commands arrive as start intents in onStartCommand or as
 * direct calls through the binder. Every change of state, track, title, seek position or error
 * goes out as a local broadcast with CATEGORY_DEFAULT, so receivers must include that category in
 * their filters. The playlist object is shared: the service writes its current index, playback
 * position and player state into it. A playlist offered after loading is taken only when the
 * service holds none.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients send it the action intents below
 * (startService) or bind to it for a LocalBinder; it reports its state as local broadcasts.
 */
public class AudioService extends Service {

    /** Player states, as sent in the STATE extra of STATE_CHANGED (by name). */
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    public static final String ACTION_START = "com.pelvolio.AngeleBalanceTonQuoi.audio.action.START";
    public static final String ACTION_PLAY = "com.pelvolio.AngeleBalanceTonQuoi.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.pelvolio.AngeleBalanceTonQuoi.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.pelvolio.AngeleBalanceTonQuoi.audio.action.STOP";
    public static final String ACTION_NEXT = "com.pelvolio.AngeleBalanceTonQuoi.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.pelvolio.AngeleBalanceTonQuoi.audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = "com.pelvolio.AngeleBalanceTonQuoi.extra.TRACK_INDEX";
    public static final String EXTRA_STATE = "com.pelvolio.AngeleBalanceTonQuoi.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.pelvolio.AngeleBalanceTonQuoi.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.pelvolio.AngeleBalanceTonQuoi.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.pelvolio.AngeleBalanceTonQuoi.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.pelvolio.AngeleBalanceTonQuoi.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.pelvolio.AngeleBalanceTonQuoi.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.pelvolio.AngeleBalanceTonQuoi.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.pelvolio.AngeleBalanceTonQuoi.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.pelvolio.AngeleBalanceTonQuoi.broadcast.ERROR";

    /** The running service, set in onCreate and cleared in onDestroy; read by the static hooks. */
    private static AudioService instance;

    /** Kept as plain state for the activity, which resets it before each request. */
    public int playlistIndex;

    private LocalBroadcastManager broadcastManager;
    /**
     * A new MediaPlayer is made for every track and released before the next one; it is null while
     * stopped.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Mirrored into playlist.playerState by setState and setPlaylist.
     */
    private State state = State.Stopped;
    private String nowPlayingText = "";
    /**
     * True only between onPrepared and the next release; the duration, position, seek and stop
     * code read the player only while it is set.
     */
    private boolean prepared;
    private boolean streaming;
    /** When true, playing the playlist's current track starts from playlist.playbackPosition. */
    private boolean resumePosition;
    /** Where the track being prepared starts, in ms. */
    private int startPosition;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // playTrack does nothing when the playlist has no item at the returned index.
                playTrack(playlist.next(Playlist.AdvanceType.MANUAL), false);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playTrack(playlist.previous(), false);
            }
        }
        // ACTION_START only creates the service.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, so bound clients call its public
        // methods directly.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // stop releases the player and broadcasts Stopped, so listeners learn playback has ended
        // even when the service is destroyed while playing.
        stop();
        // The field is cleared only if it still points here, so a newer instance that has already
        // set it is kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called by the playlist manager (on its worker thread) once it has loaded a playlist; a
     * running service that holds no playlist takes it.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /**
     * Called by the playlist manager with the playlist it has just expanded; a running service
     * that holds no playlist takes it.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    private static void offerPlaylist(final Playlist newPlaylist) {
        // The service's state is only touched on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A service that already has a playlist ignores the offer, so a load never
                // replaces what is playing.
                if (service != null && service.playlist == null && newPlaylist != null) {
                    service.setPlaylist(newPlaylist);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist gets the current player state at once, without waiting for the next
            // state change.
            playlist.playerState = state;
        }
    }

    public void setResumePosition(boolean resumePosition) {
        this.resumePosition = resumePosition;
    }

    /** The track last started (kept after it stops), or null before any. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or "" when stopped. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public State getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True when the current track comes from the network (a remote file or a live stream). */
    public boolean isStreaming() {
        return streaming;
    }

    /** Length of the prepared track in ms, or -1 when unknown. */
    public int getDuration() {
        // Even when prepared, MediaPlayer can report -1 when the length is unknown, for example
        // for a live stream.
        return (prepared && player != null) ? player.getDuration() : -1;
    }

    /** Position in the prepared track in ms, or -1 when unknown. */
    public int getCurrentPosition() {
        return (prepared && player != null) ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (prepared && player != null) {
            // POSITION_CHANGED is sent as soon as the seek is requested, not when it completes.
            player.seekTo(ms);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, the defaults are OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * PLAY: with TRACK_INDEX that track of the playlist (-1, no selection, means the first one);
     * without it the playlist's current track. A paused track asked for again resumes, and one
     * already preparing or playing goes on.
     */
    private void play(Intent intent) {
        // A PLAY without TRACK_INDEX while paused resumes at once, before the playlist is even
        // checked.
        if (!intent.hasExtra(EXTRA_TRACK_INDEX) && state == State.Paused) {
            resume();
            return;
        }
        if (playlist == null) {
            return;
        }
        // A missing TRACK_INDEX means the playlist's current index. For example, TRACK_INDEX 3
        // while track 3 is playing returns without restarting, and TRACK_INDEX 4 starts track 4.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (index == -1) {
            index = 0;
        }
        // Tracks are compared by content, so an equal item at another index also counts as the
        // track already playing.
        if (state != State.Stopped && currentItem != null && AudioItem.areEqual(playlist.getItem(index), currentItem)) {
            if (state == State.Paused) {
                resume();
            }
            return;
        }
        // The saved position is used only when resuming is on and the request is for the
        // playlist's current track; any other track starts at 0.
        playTrack(index, resumePosition && index == playlist.getCurrentIndex());
    }

    /** Starts preparing the playlist's track at index; does nothing for an invalid index. */
    private void playTrack(int index, boolean resume) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Any previous player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        // Without resume, the saved position is reset before startPosition takes it. With resume
        // and a saved 42000, the track starts at 42 s.
        if (!resume) {
            playlist.playbackPosition = 0;
        }
        startPosition = playlist.playbackPosition;
        currentItem = item;
        streaming = item.isRemote();
        // A track without a title shows an empty now-playing text.
        setNowPlayingText(item.title != null ? item.title : "");
        // TRACK_CHANGED goes out before preparing, so listeners already see the new current item
        // even if preparing then fails.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "tracks" and uri "a.mp3" open the asset "tracks/a.mp3"; a
                // null or empty folder uses the uri alone.
                String path = (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor can be closed once setDataSource returns, because the player
                    // keeps its own reference to the data.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is reported before prepareAsync, so it always comes before the Playing
            // that onPrepared reports.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    private void resume() {
        // Needs both a pause and a player; a stop between the two leaves nothing to resume.
        if (state == State.Paused && player != null) {
            player.start();
            setState(State.Playing);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            if (playlist != null) {
                // The position is saved when pausing, so a later resume from the playlist's
                // position continues from here.
                playlist.playbackPosition = player.getCurrentPosition();
            }
            setState(State.Paused);
        }
    }

    /** Releases the player and reports Stopped with an empty now-playing text. */
    private void stop() {
        // Only a prepared player is asked for its position; a player that is still preparing or
        // has failed leaves the saved position as it was.
        if (prepared && playlist != null) {
            playlist.playbackPosition = player.getCurrentPosition();
        }
        releasePlayer();
        streaming = false;
        setNowPlayingText("");
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there was no player, so it never outlives the player it
        // described.
        prepared = false;
    }

    /** Stops, then sends ERROR last so its message is what the activity shows. */
    private void fail(AudioItem item) {
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        // The message is the error_playing_track string with the track's title filled in.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, item.title));
        broadcastManager.sendBroadcast(intent);
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // A start position of 0 plays from the beginning without a seek.
            if (startPosition > 0) {
                mp.seekTo(startPosition);
            }
            mp.start();
            setState(State.Playing);
        }
    };

    /** At a track's end the playlist picks the next one by its repeat and shuffle modes. */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            int index = (playlist != null) ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
            if (index == -1) {
                stop();
                if (playlist != null) {
                    // stop has just saved the end-of-track position; resetting it to 0 makes the
                    // next play start from the beginning.
                    playlist.playbackPosition = 0;
                }
            } else {
                playTrack(index, false);
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // The failed player has no position to keep.
            prepared = false;
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and move to another track.
            fail(currentItem);
            return true;
        }
    };

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the shared playlist's copy of the state in step with the service's own state.
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        // The state is sent as its enum name, for example "Playing".
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast from this service carries CATEGORY_DEFAULT, so an IntentFilter without
        // that category never matches it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
