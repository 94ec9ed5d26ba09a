/*
 * Keeps one current AudioCacheMap for the selected cache file and coordinates worker services that
 * download audio files (FileDownloader), load, save and update cache files (AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater). Requests arrive as onStartCommand actions or as direct
 * calls through the LocalBinder; work is handed to workers by intent, and their results return as
 * local broadcasts to four inner receivers that are registered in onCreate and unregistered in
 * onDestroy. The receivers update the map, clear the one-file-at-a-time guards (loadingFileName,
 * savingFileName, pendingFileName) and re-broadcast AudioCache events to the app. A static
 * registry of maps keyed by filename is shared with the workers. The activeDownloads count and the
 * pendingDownloads set keep the service in the foreground; when the count reaches zero, the cache
 * is saved if lastChangeTime is newer than lastSaveTime.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The setProgress, setStatus and setSaved methods from AudioCacheControl forward to whichever map
 * is current, and do nothing once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Applies loader results. A plain load is applied only when it is for the file still selected
     * in currentFileName, so a late result for a file the user has left is dropped. A
     * merge-and-delete load is instead folded into the current map, whatever file is selected.
     */
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.pelvolio.AngeleBalanceTonQuoi.AudioCacheLoader.broadcast.LOADED".equals(intent.getAction())) {
                final String filename = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge-and-delete result needs no loading guard: mergeCache itself refuses
                    // the currently selected file, and returns false, without any broadcast, when
                    // no map is registered under the loaded name.
                    if (intent.getBooleanExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one.
                        if (mergeCache(filename)) {
                            updateLastChangeTime();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Only react to the cache file that is currently selected.
                        if (filename.equals(currentFileName)) {
                            // With updateDelayed true, a map registered under this file that
                            // differs from the current one receives the current map's items before
                            // it becomes current. Changes made to the placeholder map while the
                            // load ran are therefore kept. If the registry still holds the same
                            // map, it simply stays current.
                            selectCache(filename, true);
                            // Clears a postponed request for this same file so the saver receiver
                            // does not load it a second time after the next save ends.
                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            updateLastChangeTime();
                            broadcastLoaded(filename);
                            // The guard is released only after the map is switched and LOADED is
                            // sent, so a later startLoader for the same file can run again.
                            loadingFileName = "";
                        } else if (filename.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.pelvolio.AngeleBalanceTonQuoi.AudioCacheLoader.broadcast.CANCELLED".equals(intent.getAction())) {
                // Cancellation is forwarded only for the load this service is still waiting on;
                // cancels for older loads are ignored.
                String filename = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.pelvolio.AngeleBalanceTonQuoi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intent.getAction())) {
                final String filename = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.MERGE_AND_DELETE", false);
                // The filename is recorded under the "notfound_" preference key, so
                // isMarkedNotFound reports it from now on; no broadcast is sent for a missing
                // merge source.
                if (mergeAndDelete) {
                    // Mark file as absent, so to avoid further tries to load it.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // A missing file for the awaited plain load reaches listeners as the generic
                    // error broadcast, with an empty FILE extra.
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();// Report not-found as error
                        loadingFileName = "";
                    }
                }
            } else if ("com.pelvolio.AngeleBalanceTonQuoi.AudioCacheLoader.broadcast.ERROR".equals(intent.getAction())) {
                final String filename = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped without a broadcast. Only the
                // awaited plain load reports an error and releases the guard.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles saver results. All three outcomes do the same bookkeeping for the file named in
     * savingFileName: they broadcast, clear the guard, then start any load that was postponed
     * behind the save. Results for any other filename are ignored, because startSaver replaces
     * savingFileName when a different file is saved.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.pelvolio.AngeleBalanceTonQuoi.AudioCacheSaver.broadcast.SAVED".equals(intent.getAction())) {
                String filename = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime is only moved on success, to the save's start, so a change
                    // made while it ran still counts. After a cancel or an error, isChanged
                    // stays true and the next saveIfChanged retries the save.
                    updateLastSaveTime();
                    broadcastSaved(filename);
                    savingFileName = "";
                    // If there is a postponed loading request, process it.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // startLoader clears pendingFileName only when it actually starts a load.
                        // If that file is already loading, startLoader skips it, so the explicit
                        // clear on the next line is still needed.
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.pelvolio.AngeleBalanceTonQuoi.AudioCacheSaver.broadcast.CANCELLED".equals(intent.getAction())) {
                String filename = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so isChanged keeps returning
                    // true for this data.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    // If there is a postponed loading request, process it.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.pelvolio.AngeleBalanceTonQuoi.AudioCacheSaver.broadcast.ERROR".equals(intent.getAction())) {
                String filename = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The error broadcast names no file, so listeners cannot tell a failed save
                    // from other errors by its extras.
                    broadcastError();
                    savingFileName = "";
                    // If there is a postponed loading request, process it.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader results. Each broadcast carries the cache filename that was current
     * when download() queued it. Results for that cache, or for keys the current map already
     * knows, update the current map. A finished download queued under another cache file is also
     * passed to AudioCacheUpdater so that file's map records it.
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String activeCache = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.AUDIO_CACHE_FILENAME");
            // True when the download was queued for the currently selected cache file.
            boolean isCurrentCache = activeCache != null && activeCache.equals(currentFileName);
            if ("com.pelvolio.AngeleBalanceTonQuoi.FileDownloader.broadcast.DOWNLOADING".equals(intent.getAction())) {
                String fileUri = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FROM_URI");
                // Only a download for the selected cache, or a key the current map already holds,
                // is tracked. A DOWNLOADING broadcast for an unknown key belonging to another
                // cache is ignored.
                if (fileUri != null && fileUri.length() > 0
                        && (isCurrentCache || cacheMap.hasItem(fileUri))) {
                    String toPath = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.TO_PATH");

                    cacheMap.setStatus(fileUri, CacheItem.Status.DOWNLOADING);
                    // The key goes into the tracking set even if download() already added it; the
                    // set ignores duplicates. Later DOWNLOADED, CANCELLED or ERROR handling then
                    // counts it as this service's download.
                    addPendingDownload(fileUri);

                    broadcastDownloading(fileUri, toPath);
                }
            }
            if ("com.pelvolio.AngeleBalanceTonQuoi.FileDownloader.broadcast.DOWNLOADED".equals(intent.getAction())) {
                String fileUri = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(fileUri)) {
                        String toPath = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.TO_PATH");

                        // The item is marked present before its status becomes DOWNLOADED, so a
                        // listener reacting to that status already sees it in the cache.
                        cacheMap.setInCache(fileUri, true);
                        cacheMap.setStatus(fileUri, CacheItem.Status.DOWNLOADED);

                        // The PendingIntent given to download() is sent once the file is in place;
                        // for another cache file the updater's SAVED sends it. An already-cancelled
                        // one is ignored.
                        if (isCurrentCache && intent.getBooleanExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Only downloads tracked by this service end the foreground state.
                        boolean needsUpdate = isCurrentCache || isDownloading(fileUri);
                        if (needsUpdate) {
                            // Removing the key first means the DOWNLOADED broadcast and the save
                            // triggered by onDownloadFinished both see the key as no longer
                            // downloading.
                            removePendingDownload(fileUri);
                        }

                        broadcastDownloaded(fileUri, toPath);
                        // Runs after the broadcast, so the foreground notification can be removed,
                        // and a save started, only once listeners have been told.
                        if (needsUpdate) onDownloadFinished();
                    }

                    // A download queued for another cache file is written into that file by the updater.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.TO_PATH");
                        // The whole downloader broadcast is passed on as extras, including
                        // AUTOPLAY and AUTOPLAY_INTENT. When activeCache is null or empty,
                        // startUpdater does nothing. If the current map also knows the key, both
                        // the current map and the other file are updated.
                        startUpdater(activeCache, fileUri, toPath, intent);
                    }
                }
            } else if ("com.pelvolio.AngeleBalanceTonQuoi.FileDownloader.broadcast.PROGRESS".equals(intent.getAction())) {
                String fileUri = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0
                        && (isCurrentCache || cacheMap.hasItem(fileUri))) {
                    // Missing extras default to 0. The values are cast to int for the
                    // notification's progress bar, for example 1,500,000 of 3,000,000 bytes draws
                    // a half-full bar.
                    long progressBytes = intent.getLongExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.TO_PATH");

                    // Shows only the last path segment, for example "/files/audio/abc.mp3" becomes
                    // "abc.mp3"; an empty string is shown when there is no TO_PATH.
                    String filename = toPath != null
                            ? getFileName(toPath)
                            : "";

                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground in download(), so this replaces the
                    // foreground notification's content instead of adding a second notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.pelvolio.AngeleBalanceTonQuoi.FileDownloader.broadcast.CANCELLED".equals(intent.getAction())) {
                String fileUri = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(fileUri)) {

                        // A cancelled download has no broadcast of its own here; it reaches
                        // listeners through the map's status listener, if one is attached.
                        cacheMap.setStatus(fileUri, CacheItem.Status.CANCELLED);

                        // Only downloads tracked by this service end the foreground state.
                        if (isCurrentCache || isDownloading(fileUri)) {
                            removePendingDownload(fileUri);

                            onDownloadFinished();
                        }
                    }
                }
            } else if ("com.pelvolio.AngeleBalanceTonQuoi.FileDownloader.broadcast.ERROR".equals(intent.getAction())) {
                String fileUri = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(fileUri)) {

                        cacheMap.setStatus(fileUri, CacheItem.Status.ERROR);

                        // The downloader's message travels in the FILE extra of the AudioCache
                        // ERROR broadcast. broadcastErrorMessage uses ERROR_MESSAGE for the
                        // message and FILE for the key.
                        String errorMessage = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.pelvolio.AngeleBalanceTonQuoi.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FILE", errorMessage);
                            cacheBroadcaster.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Only downloads tracked by this service end the foreground state.
                        if (isCurrentCache || isDownloading(fileUri)) {
                            removePendingDownload(fileUri);

                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Static registry of maps keyed by cache filename, shared across service instances. putCache
     * creates it on first use as a ConcurrentHashMap, and getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Local broadcast manager instance for communication with other components of the app. Only local receivers
     * registered with same manager instance will receive corresponding broadcasts.
     */
    LocalBroadcastManager cacheBroadcaster;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the save in progress, or "" when none. It stops startSaver from starting a
     * second save of the same file, and it filters the saver's broadcasts.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Filename of the load in progress, or "" when none. It stops startLoader from starting the
     * same file twice, and it decides which loader cancels and errors are reported.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Attached to every map that becomes current (constructor, selectCache, mergeCache). It turns
     * a delete result into a DELETED broadcast, or an ERROR carrying a message that names the
     * file.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String filename, boolean result) {
            if (result) {
                broadcastDeleted(key, filename);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Keys of downloads this service is waiting on. The set is created on demand and set back to
     * null when it becomes empty, so null means none.
     */
    private Set<String> pendingDownloads;
    /**
     * Millisecond stamps compared by isChanged. For example, a change at 5000 followed by a save
     * started at 5100 counts as saved once that save is confirmed. A status change at 5150, while
     * the save runs, counts as changed again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the save in savingFileName was started; it becomes lastSaveTime on SAVED. */
    private long saveStartTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts download() calls that have not finished; the service stays in the foreground while it
     * is above zero. For example, two queued downloads give 2, the first DOWNLOADED drops it to 1,
     * and the second to 0, which saves if needed and removes the notification. A repeat request
     * for a key already downloading does not increase it.
     */
    private int activeDownloads;
    /**
     * Status listener attached to the current {@link AudioCacheMap}.
     */
    private StatusListener statusListenerImpl = new StatusListener() {

        @Override
        public final void onStatusChanged(String fileUri, CacheItem.Status status) {
            updateLastChangeTime();

            Intent intent = new Intent();
            intent.setAction("com.pelvolio.AngeleBalanceTonQuoi.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.STATUS", status.name());
            intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FILE", fileUri);
            cacheBroadcaster.sendBroadcast(intent);

            if (listener != null) listener.onStatusChanged(fileUri, status);
        }
    };
    private StatusListener listener;
    /**
     * The current map. It has no status listener until onCreate attaches one, and it is null after
     * onDestroy, which is why the accessors check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheDeleteListener);
    /**
     * Name of the selected cache file, "" until selectCache runs. download() stamps it into each
     * request, and saveIfChanged saves under it.
     */
    String currentFileName = "";
    /**
     * A load postponed until the running save ends. Each saver outcome starts it and then resets
     * it to "".
     */
    private String pendingFileName = "";

    /**
     * A null value removes the entry, and a null or empty key is ignored. startSaver and
     * selectCache use this to publish a map under a filename, and mergeCache uses it to republish
     * the merged map under the current name.
     */
    public static void putCache(String key, AudioCacheMap value) {
        if (key != null && key.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (value != null) {
                    caches.put(key, value);
                } else {
                    caches.remove(key);
                }
            }
        }
    }

    /**
     * Returns true, when this file has been marked as not found.
     * @param context The context of this operation.
     * @param filename Filename to check.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        // Reads the same preferences file and "notfound_" key prefix that markNotFound writes,
        // defaulting to false. An empty filename returns false without opening the preferences.
        boolean notExists = false;

        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notExists = preferences.getBoolean("notfound_" + filename, false);
            }
        }

        return notExists;
    }

    /**
     * Returns null for a null or empty filename, before the registry exists, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;

        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                cache = caches.get(filename);
            }
        }
        return cache;
    }

    /**
     * Marks that such file is known not to exist, so we should not try to load it again.
     *
     * @param filename
     */
    private static void markNotFound(Context context, String filename) {
        // apply() commits the flag in the background. Nothing in this service clears it, so the
        // file stays marked not-found.
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * After onDestroy, callers get CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String fileUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fileUri);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Returns true, when the current cache map has an item for this key.
     * @param filename File/Key value.
     */
    public final boolean hasItem(String filename) {
        if (cacheMap != null) {
            return cacheMap.hasItem(filename);
        } else {
            return false;
        }
    }

    public final boolean isInCache(String fileUri) {
        if (cacheMap != null) {
            return cacheMap.isInCache(fileUri);
        } else {
            return false;
        }
    }

    /**
     * Returns "" when no map is current, matching the empty-path case that delete() also accepts.
     */
    public final String getCachePath(String fileUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fileUri);
        } else {
            return "";
        }
    }

    /**
     * Returns true, when the cache has changed since it was last saved.
     */
    private boolean isChanged() {
        // Last saved version is not up to date.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Merges the registered map of the given file into the current cache and deletes that file.
     *
     * @param newFilename
     * @return Returns true if a map for the file was found and merged.
     */
    private boolean mergeCache(String newFilename) {
        // The direction of the merge is from the current map into the loaded map, after which the
        // loaded map becomes current. Afterwards the source file is deleted from disk, marked
        // not-found so it is not loaded again, and dropped from the registry. Nothing changes when
        // newFilename is empty, is the selected file, or has no registered map.
        boolean merged = false;
        if (newFilename != null && newFilename.length() > 0 && !newFilename.equals(currentFileName)) {
            AudioCacheMap loadedMap = getCache(newFilename);
            if (loadedMap != null) {
                // The listeners are attached before the swap, so status and delete events from the
                // new current map reach this service.
                loadedMap.deleteListener = cacheDeleteListener;
                loadedMap.statusListener = statusListenerImpl;
                if (loadedMap != cacheMap) {
                    if (cacheMap != null) {
                        loadedMap.merge(cacheMap);
                    }
                }
                // The merged map becomes the current one.
                cacheMap = loadedMap;
                // Registered under the selected file's name, not the merged file's, so the next
                // save of currentFileName writes the merged items.
                putCache(currentFileName, cacheMap);

                // Delete the merged file from disk.
                File file = getFileStreamPath(newFilename);
                final String oldFilePath = file.getAbsolutePath();
                if (file.exists()) {
                    // The deletion runs in the background and its result is ignored; the not-found
                    // mark below is set either way.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean result) {
                        }
                    }).execute(oldFilePath);
                }
                markNotFound(this, newFilename);
                // Remove the merged map from the registry.
                if (newFilename != null && newFilename.length() > 0 && caches != null) {
                    caches.remove(newFilename);
                }

                merged = true;
            }
        }

        return merged;
    }

    /**
     * Returns true when a background delete was started, when the file was already gone (the flags
     * are then reset at once), or when the item has no path. Returns false when there is no map,
     * the key is empty, storage is unavailable, or the item is not marked in cache.
     */
    public final boolean delete(String fileUri) {
        boolean result = false;

        if (cacheMap != null) {
            if (fileUri != null && fileUri.length() > 0) {
                if (StorageUtils.isStorageAvailable()) {
                    if (cacheMap.isInCache(fileUri)) {
                        final String filename = cacheMap.getPath(fileUri);
                        if (filename != null && filename.length() > 0) {
                            File file = new File(filename);
                            if (file.exists()) {
                                final String key = fileUri;
                                // The map of the item, kept for the result: onDestroy clears cacheMap.
                                final AudioCacheMap map = cacheMap;
                                // Update the map only after the file is deleted.
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onResult(boolean result) {
                                        // On success the item is marked not in cache and READY,
                                        // and DELETED is sent here directly, not through
                                        // cacheDeleteListener.
                                        if (result) {
                                            map.setInCache(key, false);
                                            map.setStatus(key, CacheItem.Status.READY);

                                            broadcastDeleted(key, filename);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
                                        }
                                    }
                                }
                                ).execute(filename);
                                result = true;
                            } else {
                                // The file is already missing from disk, so only the map is
                                // corrected, synchronously and without a DELETED broadcast.
                                cacheMap.setInCache(fileUri, false);
                                cacheMap.setStatus(fileUri, CacheItem.Status.READY);
                                result = true;
                            }
                        } else {
                            // The item is flagged in cache but has no path, so there is nothing to
                            // delete; this still counts as success.
                            result = true;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Never re-downloads a file already present, never autoplays, and passes no PendingIntent.
     */
    public final boolean downloadSimple(String fileUri) {
        return download(fileUri, false, false, null);
    }

    /**
     * Downloads an audio file. Downloading is only started when storage is available.
     *
     * @param fileUri The URI of a file to download.
     */
    public final boolean download(String fileUri, boolean cancelPrevious, boolean autoplay, PendingIntent autoplayIntent) {

        // Already being downloaded.
        if (isDownloading(fileUri)) {
            // Returning before the increment keeps repeated requests for the same key from raising
            // activeDownloads.
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        activeDownloads++;

        // Uses the same notification id as the progress updates; later PROGRESS broadcasts rewrite
        // this notification.
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && fileUri != null && fileUri.length() > 0) {
            // If we already have it then there is no need to download it.
            if (!cancelPrevious) {
                if (cacheMap.isInCache(fileUri)) {
                    // The file itself must still exist on disk.
                    final String filename = cacheMap.getPath(fileUri);
                    File file = new File(filename);
                    if (file.exists()) {
                        // The file is already on disk, so it is marked READY and announced with
                        // its path instead of being downloaded.
                        cacheMap.setStatus(fileUri, CacheItem.Status.READY);

                        Intent intent = new Intent();
                        intent.setAction("com.pelvolio.AngeleBalanceTonQuoi.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FROM_URI", fileUri);
                        intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.TO_PATH", filename);
                        cacheBroadcaster.sendBroadcast(intent);

                        // The increment is balanced here. If this was the only active download,
                        // the notification is removed straight away.
                        onDownloadFinished();
                        return true;
                    }
                }
            }

            if (StorageUtils.isStorageAvailable()) {
                // The status is QUEUED until the downloader reports back; the DOWNLOADING
                // broadcast then sets DOWNLOADING.
                cacheMap.setStatus(fileUri, CacheItem.Status.QUEUED);

                // Make sure the downloads directory exists.
                File downloadsDir = new File(cacheMap.getDirectory());
                downloadsDir.mkdirs();
                // A new filename is generated and stored before getPath is read below, so TO_PATH
                // names the file about to be written.
                String fileName = cacheMap.generateFilename(fileUri);
                cacheMap.setFilename(fileUri, fileName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FROM_URI", fileUri);
                intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.TO_PATH", cacheMap.getPath(fileUri));
                intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.AUTOPLAY", autoplay);
                // Stamps the cache that was selected at queue time. If another cache is selected
                // before the download ends, the result is sent to AudioCacheUpdater for this file
                // instead of the now-current map.
                intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);

                // The key is tracked only after the downloader has been started; isDownloading
                // then blocks duplicate requests until a result arrives.
                addPendingDownload(fileUri);

                return true;
            }
        }

        // Reached when there is no map, the key is empty, or storage is unavailable; the increment
        // is balanced and false is returned.
        onDownloadFinished();
        return false;
    }

    /**
     * Saves the current map under the given filename, which also registers that map under this
     * name.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts saver to save new changes to disk.
     *
     * @param filename Filename.
     * @param map Associated cache, to be saved.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // Only one save per filename runs at a time. A second request for the same file while it
        // saves is dropped, not queued. A save of a different file replaces savingFileName, so the
        // saver results for the earlier file are then ignored.
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Register the map so the saver can look it up by filename.
                AudioCacheService.putCache(filename, map);
                intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FILENAME", filename);
                savingFileName = filename;
                // Stamped just before starting, so a change made while the save runs is newer than
                // this and still counts as unsaved after SAVED.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts loader to set given cache file.
     */
    final void startLoader(String newFilename) {
        // Skips a file that is already loading. Otherwise the new name replaces loadingFileName,
        // so cancels and errors for an earlier load are no longer reported.
        if (newFilename != null && newFilename.length() > 0) {
            if (!newFilename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FILENAME", newFilename);
                loadingFileName = newFilename;
                startService(intent);

                if (newFilename.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Remembers when the cache was last changed, to know whether it needs saving.
     */
    private void updateLastChangeTime() {
        lastChangeTime = System.currentTimeMillis();
    }

    private void updateLastSaveTime() {
        lastSaveTime = saveStartTime;
    }

    /**
     * Nothing is started unless the cache filename, key and path are all non-empty. All the
     * downloader's extras are copied first and then overridden, so the updater receives
     * AUDIO_CACHE_FILENAME, KEY and PATH alongside the autoplay extras.
     */
    private void startUpdater(String cacheFilename, String fileUri, String toPath, Intent extras) {

        if (cacheFilename != null && !cacheFilename.isEmpty()) {

            if (fileUri != null && !fileUri.isEmpty()) {

                if (toPath != null && !toPath.isEmpty()) {

                    Intent intent = new Intent("com.pelvolio.AngeleBalanceTonQuoi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (extras != null) intent.putExtras(extras.getExtras());
                    intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.KEY", fileUri);
                    intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.PATH", toPath);
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Returns the part after the last '/', or after the last '\' when there is no '/'. For example
     * "a\b/c.mp3" gives "c.mp3", "C:\x\y.mp3" gives "y.mp3", and a name with no separator is
     * returned unchanged.
     */
    private String getFileName(String filename) {

        if (filename == null)
            return "";
        int i = filename.lastIndexOf('/');
        if (i < 0)
            i = filename.lastIndexOf('\\');
        if (i >= 0)
            filename = filename.substring(i + 1);

        return filename;
    }

    /**
     * Broadcasts general error state for all listeners.
     */
    final void broadcastError() {
        // Sends FILE as "" and no ERROR_MESSAGE, so receivers cannot tell which item or operation
        // failed.
        Intent intent = new Intent();
        intent.setAction("com.pelvolio.AngeleBalanceTonQuoi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FILE", "");
        cacheBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error message for the given data item.
     */
    final void broadcastErrorMessage(String key, String message) {
        // Sends FILE as the item key, with a readable message, for example the
        // unable_to_delete_file text naming the path.
        Intent intent = new Intent();
        intent.setAction("com.pelvolio.AngeleBalanceTonQuoi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FILE", key);
        cacheBroadcaster.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelvolio.AngeleBalanceTonQuoi.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FILENAME", filename);
        cacheBroadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelvolio.AngeleBalanceTonQuoi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FILENAME", filename);
        cacheBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelvolio.AngeleBalanceTonQuoi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FILENAME", filename);
        cacheBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelvolio.AngeleBalanceTonQuoi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FROM_URI", key);
        intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.TO_PATH", filename);
        cacheBroadcaster.sendBroadcast(intent);
    }

    void broadcastDownloading(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelvolio.AngeleBalanceTonQuoi.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FROM_URI", key);
        intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.TO_PATH", filename);
        cacheBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelvolio.AngeleBalanceTonQuoi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FROM_URI", key);
        intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.TO_PATH", filename);
        cacheBroadcaster.sendBroadcast(intent);
    }

    /**
     * ArraySet keeps one entry per key, so adding a key that is already tracked has no effect.
     */
    private void addPendingDownload(String fileUri) {
        // Create collection for item.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileUri);
    }

    /**
     * The set is dropped once empty; isDownloading treats null as nothing pending.
     */
    private void removePendingDownload(String fileUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fileUri);
            if (pendingDownloads.isEmpty()) {
                // Clear memory.
                pendingDownloads = null;
            }
        }
    }

    final boolean isDownloading(String fileUri) {
        return pendingDownloads != null && fileUri != null && pendingDownloads.contains(fileUri);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. Each caller only overrides the content text and progress, so a
        // progress bar set by an earlier PROGRESS update stays on the next build unless it is
        // overwritten.
        if (notificationBuilder == null) {
            // The channel id must match the channel created in onCreate, or on Android O and later
            // the notification is not shown.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Called when a download ends.
     */
    private void onDownloadFinished() {

        // Values below zero are clamped back to 0, so surplus finish calls cannot leave the count
        // negative. For example, with 1 active download, one call gives 0: a save starts if needed
        // and the notification is removed. Another call gives -1, which is reset to 0 and repeats
        // the save check.
        activeDownloads--;

        if (activeDownloads <= 0) {

            activeDownloads = 0;

            // Save in case there is something to save.
            saveIfChanged();

            // Remove notification.
            stopForeground(true);
        }
    }

    /**
     * Saves under currentFileName; when no file is selected, the name is "" and startSaver ignores
     * the request.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Selects a cache. Creates it and starts loading it if it wasn't loaded.
     *
     * @param filename       - Filename.
     * @param updateDelayed  - True to merge the previously selected map into the found one.
     */
    final void selectCache(String filename, boolean updateDelayed) {
        // When nothing is registered under the filename, an empty map becomes current at once, is
        // registered, and a load starts. The previous map is not merged in this case. When LOADED
        // arrives, this method runs again with updateDelayed true.
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(cacheDeleteListener);
            cacheMap.statusListener = statusListenerImpl;
            putCache(filename, cacheMap);
            startLoader(filename);
        } else {
            cache.deleteListener = cacheDeleteListener;
            cache.statusListener = statusListenerImpl;
            // Update previous items.
            if (updateDelayed && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        // The name is set last. The loader receiver compares incoming LOADED results with it to
        // decide whether to apply them.
        currentFileName = filename;
    }

    @Override
    public final void setProgress(String fileUri, int position) {
        if (cacheMap != null) cacheMap.setProgress(fileUri, position);
    }

    @Override
    public final void setStatus(String fileUri, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setStatus(fileUri, status);
    }

    @Override
    public final void setSaved(String key, boolean saved) {
        // The saved flag maps onto the map's in-cache flag, the same flag delete() clears.
        if (cacheMap != null) cacheMap.setInCache(key, saved);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance, through which clients call the
        // public methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        cacheBroadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification channel for this group.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A fresh map replaces AudioCacheMap.EMPTY, so this service's status listener is never set
        // on that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheDeleteListener);
        }
        cacheMap.statusListener = statusListenerImpl;

        // Each receiver is registered once, guarded by its null check, with the
        // LocalBroadcastManager, so only broadcasts sent through that manager arrive. Each guard
        // filename is reset to "" at registration.
        if (downloaderReceiver == null) {
            // Prepare intent filter for broadcasts.
            IntentFilter filter = new IntentFilter("com.pelvolio.AngeleBalanceTonQuoi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pelvolio.AngeleBalanceTonQuoi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pelvolio.AngeleBalanceTonQuoi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pelvolio.AngeleBalanceTonQuoi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pelvolio.AngeleBalanceTonQuoi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                cacheBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // Prepare intent filter for broadcasts.
            IntentFilter filter = new IntentFilter("com.pelvolio.AngeleBalanceTonQuoi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pelvolio.AngeleBalanceTonQuoi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pelvolio.AngeleBalanceTonQuoi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                cacheBroadcaster.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // Prepare intent filter for broadcasts.
            IntentFilter filter = new IntentFilter("com.pelvolio.AngeleBalanceTonQuoi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pelvolio.AngeleBalanceTonQuoi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.pelvolio.AngeleBalanceTonQuoi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pelvolio.AngeleBalanceTonQuoi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                cacheBroadcaster.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // Prepare intent filter for broadcasts.
            IntentFilter filter = new IntentFilter("com.pelvolio.AngeleBalanceTonQuoi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.pelvolio.AngeleBalanceTonQuoi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.pelvolio.AngeleBalanceTonQuoi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                cacheBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregister receivers.

        if (downloaderReceiver != null) {
            // The receivers are unregistered before the final save, so no worker result can change
            // the map or the guards during teardown. Results of saves still running are lost.
            cacheBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            cacheBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            cacheBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            cacheBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFileName has just been reset, so this save cannot be blocked by an earlier one.
        // startSaver registers cacheMap, so the saver can still find it after cacheMap is set to
        // null below.
        saveIfChanged();

        // Clear references for no further leaks.
        if (cacheMap != null) {
            // The map can stay in the static registry, so its listeners are detached to stop it
            // holding references back to this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START and SET_ITEM do nothing beyond keeping the service started. START_NOT_STICKY means
        // the system does not recreate the service after killing it unless new start intents are
        // pending.
        String action = intent.getAction();

        if (action.equals("com.pelvolio.AngeleBalanceTonQuoi.AudioCache.action.START")) {
        } else if (action.equals("com.pelvolio.AngeleBalanceTonQuoi.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FILENAME");
            // Fall back to the current cache file.
            if ((filename == null || filename.length() == 0)
                    && (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            // Without ONLY_IF_CHANGED, the save runs even when nothing changed. If both the extra
            // and currentFileName are empty, saveCache ignores the request.
            boolean onlyIfChanged = intent.getBooleanExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.pelvolio.AngeleBalanceTonQuoi.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FILENAME");
            // Fall back to the current cache file.
            if ((filename == null || filename.length() == 0)
                    && (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            // Starts a loader without selecting the file. Its LOADED result is applied only if
            // that file is, or becomes, the one in currentFileName.
            startLoader(filename);
        } else if (action.equals("com.pelvolio.AngeleBalanceTonQuoi.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.pelvolio.AngeleBalanceTonQuoi.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE maps to cancelPrevious, which forces a new download even when the file is
            // already cached.
            download(intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FROM_URI"),
                    intent.getBooleanExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.pelvolio.AngeleBalanceTonQuoi.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent root) {
        super.onTaskRemoved(root);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Return true so that onRebind(Intent) is called when a new client binds.
        return true;
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished after another cache was
     * selected. On SAVED the file is in that cache's map, so autoplay runs and DOWNLOADED is
     * broadcast. CANCELLED and ERROR only release tracking. Only keys still tracked here lower
     * activeDownloads, because the downloader receiver may already have removed them.
     */
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvolio.AngeleBalanceTonQuoi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.PATH");

                    // AUTOPLAY and AUTOPLAY_INTENT are read from the updater's broadcast; a
                    // PendingIntent that was already cancelled is ignored.
                    if (intent.getBooleanExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only downloads tracked by this service end the foreground state.
                    if (isDownloading(key)) {
                        removePendingDownload(key);

                        broadcastDownloaded(key, toPath);

                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.pelvolio.AngeleBalanceTonQuoi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.KEY");
                if (key != null && key.length() > 0) {
                    // An untracked key needs no cleanup, and no broadcast is sent for an updater
                    // cancel.
                    if (isDownloading(key)) {
                        removePendingDownload(key);

                        onDownloadFinished();
                    }
                }
            } else if ("com.pelvolio.AngeleBalanceTonQuoi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Like a cancel, an updater error sends no broadcast and only releases a
                    // tracked download.
                    if (isDownloading(key)) {
                        removePendingDownload(key);

                        onDownloadFinished();
                    }
                }
            }
        }
    }
}
