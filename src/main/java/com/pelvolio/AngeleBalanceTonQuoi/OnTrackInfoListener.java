package com.pelvolio.AngeleBalanceTonQuoi;

/**
 * Receives the result of a {@link TrackInfoTask} for the track it was started for.
 */
public interface OnTrackInfoListener {
    /** The track whose info is being looked up. */
    AudioItem getTrackItem();

    /** Called on the UI thread with the info, or null when none could be read. */
    void setTrackInfo(AudioItem item, ShoutcastInfo trackInfo);
}
