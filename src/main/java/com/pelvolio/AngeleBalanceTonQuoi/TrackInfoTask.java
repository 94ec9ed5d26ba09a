/*
 * Subclasses supply doInBackground; this class only keeps the listener and, in onPostExecute,
 * hands it the result paired with the listener's current track item.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.os.AsyncTask;

/**
 * Base of the background track-info lookups: the subclass reads the info from its source and the
 * result (null when none) goes to the listener on the UI thread. A cancelled task reports nothing.
 *
 * @param <P> what the lookup reads from
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {
    private final OnTrackInfoListener listener;

    protected TrackInfoTask(OnTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo result) {
        // getTrackItem is read when the result is delivered, not when the task started.
        listener.setTrackInfo(listener.getTrackItem(), result);
    }
}
