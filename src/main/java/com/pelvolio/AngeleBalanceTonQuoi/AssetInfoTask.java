/*
 * Closes every asset descriptor handed to it on the task's background thread and always yields
 * null, so the listener never receives stream info for bundled tracks.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track-info lookup for a bundled asset. Only a stream has info beyond the track's own title and
 * description, so this just releases the opened descriptor and reports no info.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(OnTrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors) {
        for (AssetFileDescriptor descriptor : descriptors) {
            // Each descriptor is closed separately, so one failing close still lets the others be
            // closed.
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
