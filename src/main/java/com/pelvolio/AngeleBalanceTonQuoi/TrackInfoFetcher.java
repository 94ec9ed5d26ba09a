/*
 * Declares only a nested pair of callbacks: onLoaded for a ShoutcastInfo that was read, onError
 * for a page that failed.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

/**
 * A source of stream info; its {@link Listener} receives the result.
 */
interface TrackInfoFetcher {

    interface Listener {
        void onLoaded(ShoutcastInfo info);

        /** The page that could not be read, and why. */
        void onError(String htmlCode, int errorCode);
    }
}
