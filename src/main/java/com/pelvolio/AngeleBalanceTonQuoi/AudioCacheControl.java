/*
 * Lets callers change items of the current audio cache by track URI, without access to the map
 * itself.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

/**
 * Changes that clients make to the items of the current audio cache.
 */
public interface AudioCacheControl {

    /** Stores the playback position (ms) of the item. */
    void setProgress(String fileUri, int position);

    /**
     * Keyed by track URI, like setProgress.
     */
    void setStatus(String fileUri, CacheItem.Status status);

    /** Marks whether the item's file is in the cache. */
    void setSaved(String key, boolean saved);
}
