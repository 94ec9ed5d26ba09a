/*
 * Static helpers with no state, each answering a yes-or-no question about storage.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.os.Environment;

/**
 * Questions about the external storage that holds the audio cache.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isStorageAvailable() {
        // MEDIA_MOUNTED_READ_ONLY and every other state give false, so read-only storage counts as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when queued tracks are to be downloaded automatically. Automatic caching is off in
     * this app.
     */
    public static boolean isAutoCacheEnabled() {
        // Constant, so any caller branch that depends on it being true never runs.
        return false;
    }
}
