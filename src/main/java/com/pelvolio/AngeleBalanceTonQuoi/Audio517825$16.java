/*
 * Receives the result of fetching track info for one track. On success it passes the Shoutcast
 * info to Audio517825.showTrackInfo. On error it may record the returned HTML.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

final class Audio517825$16 implements TrackInfoFetcher.Listener {
	final Audio517825 audio;

	final AudioItem track;

	Audio517825$16(final Audio517825 audio, final AudioItem track) {
		this.audio = audio;
		this.track = track;
	}

	@Override
	public final void onLoaded(final ShoutcastInfo mediaInfo) {
		Audio517825.showTrackInfo(this.audio, this.track, mediaInfo);
	}

	@Override
	public final void onError(final String htmlCode, final int errorCode) {
		// Only codes -3 and -1 keep the HTML in lastBadHtml. Every other error code is ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			this.audio.lastBadHtml = htmlCode;
		}
	}

}
