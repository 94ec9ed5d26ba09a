/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts. Each step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, so the static
 * getStatus and is... helpers can read it from any component. The current Playlist lives in a
 * static field: LOAD and EXPAND write it, and EXPAND and SAVE read it, so it must first be set by
 * a LOAD, an EXPAND or setLoadedPlaylist. A CANCEL intent is handled directly in onStartCommand
 * and raises flags that the worker checks after each load or expand.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio517825_PlaylistManager extends IntentService {

    /**
     * Process-wide and shared by every instance of the service. It is not persisted, so it starts
     * as null in a new process.
     */
    private static Playlist loadedPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile. Once set, it stays true for this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value that setStatus persisted. broadcastError and the not-loaded broadcast
     * take their STATUS extra from this field.
     */
    private volatile PlaylistStatus status;
    /**
     * The file and expander in progress are kept here so that onStartCommand and onDestroy can
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.Expander playlistExpander;

    public Audio517825_PlaylistManager() {
        // The name passed to IntentService becomes the name of its worker thread.
        super("Audio517825_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent for this service. Its max age of 0 turns off the age check in
     * loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.action.LOAD", null,
                context, Audio517825_PlaylistManager.class);
        intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads fileName through a new PlaylistFile, stored in playlistFile so a cancel can reach it.
     * It returns a Playlist only when the read neither failed nor was cancelled and the age check
     * passes; the status then becomes FRESH and AudioService is told. Otherwise it returns null,
     * leaving STALE, NOT_FOUND or ERROR_LOADING. After a cancelled or failed read, the status
     * stays at the LOADING set by the caller.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        this.playlistFile = new Playlist.PlaylistFile();
        try {
            // The time is taken before the read, so age is measured from when loading began.
            long currentTime = System.currentTimeMillis();
            playlistFile.load(this, fileName);
            if (!this.playlistFile.isCancelled()
                    && this.playlistFile.state != Playlist.PlaylistFile.State.FAILED) {
                // A positive maximum age rejects playlists saved too long ago (or in the future)
                long age = currentTime - playlistFile.savedAtMillis;
                // Example: maxAgeMillis 86400000 and a file saved 25 hours ago gives age = 90000000,
                // so STALE; a clock set back makes age negative, also STALE.
                if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
                    Playlist playlist = new Playlist(this.playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads the status persisted by setStatus and falls back to UNKNOWN when nothing has been
     * written yet. Any ContextWrapper works, so callers need no service instance.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        // This file name must stay identical to the one setStatus writes.
        SharedPreferences preferences = context.getSharedPreferences("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }

    /**
     * Actions and broadcasts share this prefix; extra keys use
     * "com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.", without the Audio517825 part.
     */
    public static String getActionPrefix() {
        return "com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.";
    }

    /**
     * Lets other code seed the static playlist that EXPAND and SAVE act on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist to an app-private file and broadcasts PLAYLIST_SAVED with the file name.
     * A null playlist, a null or empty name, or any IOException while opening, writing, flushing
     * or closing ends in ERROR_SAVING and an ERROR broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                // onDestroy leaves a WRITING file alone while status is SAVING, but a CANCEL
                // intent marks it CANCELLED regardless.
                this.playlistFile.state = Playlist.PlaylistFile.State.WRITING;
                DataOutputStream dos = null;
                try {
                    // MODE_PRIVATE replaces any existing file of that name.
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
                    this.playlistFile.write(dos);
                    this.playlistFile.state = Playlist.PlaylistFile.State.FINISHED;
                } catch (IOException e) {
                    this.playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                    // Rethrown to the outer catch so the failure reaches the ERROR_SAVING path
                    // below.
                    throw e;
                } finally {
                    if (dos != null) {
                        // The nested finally closes the stream even if flush throws. An
                        // IOException from either call also goes to the outer catch.
                        try {
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                // Returning here skips the error status and error broadcast that follow.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field first, then persists the enum name with commit, which writes synchronously
     * before the worker moves on.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status field as its STATUS extra, so setStatus
     * must run first. The file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, not the field. They therefore work without a running
     * service and reflect the last status any instance stored.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so that every broadcast sent from the worker thread uses one manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A READING or WRITING file is marked CANCELLED unless a save is under way, and a PENDING
        // or RUNNING expander is cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null)
                && ((this.playlistFile.state == Playlist.PlaylistFile.State.READING)
                || (this.playlistFile.state == Playlist.PlaylistFile.State.WRITING))) {
            this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if ((this.playlistExpander != null)
                && ((this.playlistExpander.state == Playlist.Expander.State.PENDING)
                || (this.playlistExpander.state == Playlist.Expander.State.RUNNING))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String intentAction = intent.getAction();
            if ("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.action.LOAD".equals(intentAction)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.FILENAME");
                // When this extra is missing, the max age is one day (86400000 ms);
                // createLoadIntent passes 0 to disable the check.
                long maxAge = intent.getLongExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation wins over the result: even a successfully loaded playlist is
                    // dropped and reported as CANCELLED_LOADING.
                    if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so that receivers calling getLoadedPlaylist
                        // see the new playlist.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra tells the receiver why loading failed, for example
                        // STALE or NOT_FOUND as set in loadPlaylist.
                        notLoadedIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A null or empty file name is reported as ERROR_LOADING without attempting a
                    // read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else {
                if ("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.action.EXPAND".equals(intentAction)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist current = loadedPlaylist;
                    if (current != null) {
                        String playlistId = current.id;
                        // Each id defaults to 0 when its extra is missing. getStringArray throws
                        // Resources.NotFoundException for an id it cannot find, so callers must
                        // pass all four ids.
                        int filesResId = intent.getIntExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String fileName = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.FILENAME");
                        // Example: FILENAME "" with SAVE_AFTER_EXPANDING true gives false, so
                        // nothing is saved. A null FILENAME makes the first test true, so saving
                        // then depends only on the boolean, and savePlaylist rejects the null name
                        // with ERROR_SAVING.
                        boolean saveAfterExpanding = !"".equals(fileName)
                                && intent.getBooleanExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        Playlist expandedPlaylist;
                        if (this.cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, current.id);
                            expandedPlaylist = null;
                        } else {
                            Resources resources = getResources();
                            if (resources != null) {
                                this.playlistExpander = new Playlist.Expander(current.id, current.name);
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] typeNames = resources.getStringArray(trackTypesResId);
                                Playlist.Expander expander = this.playlistExpander;
                                // Carries the selection, shuffle, repeat and playback position of
                                // the current playlist over to the expander before build.
                                expander.selectedIndex = current.selectedIndex;
                                expander.shuffleMode = current.shuffleMode;
                                expander.repeatMode = current.repeatMode;
                                expander.playbackPosition = current.playbackPosition;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, typeNames).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        }
                        // Checked before the result, so a cancel that arrives during addTracks or
                        // build discards the expanded playlist.
                        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified and loadedPlaylist is replaced before the
                            // EXPANDED broadcast and before any save.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                            // Saving runs synchronously after the broadcast, so the status moves
                            // on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        // Reached when there is no loaded playlist to expand.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if ("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.action.SAVE".equals(intentAction)) {
                    // SAVE writes whatever loadedPlaylist holds right now; savePlaylist reports a
                    // null playlist as ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    Playlist current = loadedPlaylist;
                    String fileName = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.PlaylistManager.extra.FILENAME");
                    savePlaylist(current, fileName);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.pelvolio.AngeleBalanceTonQuoi.Audio517825.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        // CANCEL intents are still passed to IntentService and queued, but onHandleIntent ignores
        // that action.
        return super.onStartCommand(intent, flags, startId);
    }
}
