/*
 * A plain record that callers read and change through its public fields. A new instance has an
 * empty file name, saved false, status NONE and progress 0. empty() builds a fresh instance on
 * every call, so no two callers ever share one record.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

/**
 * One entry of an {@link AudioCacheMap}: the cached file's name inside the cache folder, whether
 * that file is complete on storage, the track's status and its saved playback position.
 */
public class CacheItem {

    /**
     * Only a value of this enum is stored; CacheItem itself never moves an item from one status to
     * another.
     */
    public enum Status {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR}

    /** File name inside the cache folder, "" when none was given yet. */
    public String fileName = "";
    /** True when the downloaded file is in the cache. */
    public boolean saved;
    public Status status = Status.NONE;
    /** Playback position in milliseconds. */
    public int progress;

    /**
     * A new item with no file, not saved and status NONE; stands in for a missing item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
