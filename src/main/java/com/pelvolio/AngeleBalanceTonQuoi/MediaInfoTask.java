/*
 * doInBackground ignores its URIs and returns null, so this task always yields no info for any
 * media file.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

/**
 * Track-info lookup for a media file given by URI. Only a stream has info beyond the track's own
 * title and description, so this reports no info.
 */
public class MediaInfoTask extends TrackInfoTask<String> {

    public MediaInfoTask(OnTrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        return null;
    }
}
