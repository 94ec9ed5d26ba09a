/*
 * Loads a cache file on the service's worker thread and registers the loaded map with the cache
 * service. It then announces the outcome as a local broadcast that carries back the file name and
 * the merge flag, so the receiver knows which file it was and what to do next. The result intent
 * has CATEGORY_DEFAULT, so a receiver's filter must include that category to match.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files, registers the map with
 * {@link AudioCacheService#putCache} under the file's name and reports LOADED, FILE_NOT_FOUND or
 * ERROR. MERGE_AND_DELETE is passed back with the result; the cache service then merges the map
 * and deletes the file.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the named cache file.
     *
     * @throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException when the file is absent, which onHandleIntent
        // reports separately from a read error.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            return AudioCacheMap.read(in);
        } finally {
            // Closing the outer stream also closes the buffered and file streams beneath it, even
            // when read throws.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.MERGE_AND_DELETE", false);
        String action;
        try {
            // The map is registered only after the whole file has been read; a failed read leaves
            // any earlier registration as it was.
            AudioCacheService.putCache(filename, load(this, filename));
            action = "com.pelvolio.AngeleBalanceTonQuoi.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.pelvolio.AngeleBalanceTonQuoi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.pelvolio.AngeleBalanceTonQuoi.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FILENAME", filename);
        result.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
