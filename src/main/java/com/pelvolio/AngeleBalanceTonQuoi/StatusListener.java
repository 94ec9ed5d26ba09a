/*
 * Callback interface with a single method that receives an item's file URI and its new
 * CacheItem.Status.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

/**
 * Told by an {@link AudioCacheMap} whenever an item's status is set.
 */
public interface StatusListener {

    void onStatusChanged(String fileUri, CacheItem.Status status);
}
