/*
 * Single-method callback through which read tags are handed back.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

/**
 * Receives the tags read from a media file, or null when there are none.
 */
interface MetadataListener {
    void onInfo(TrackMetadata metadata);
}
