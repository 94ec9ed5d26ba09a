/*
 * Opens the track info dialog for one track without any metadata. Title and description come from
 * the track, and artist, album, year and Shoutcast are always empty.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

final class Audio517825$18 implements Runnable {
	final Audio517825 audio;

	final AudioItem track;

	Audio517825$18(final Audio517825 audio, final AudioItem track) {
		this.audio = audio;
		this.track = track;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio517825.DIALOG_GETTING_TRACK_INFO);
		Audio517825.resetTrackInfoState(this.audio);
		// Unlike the metadata callback, the loading state is cleared here before the fields are
		// filled.
		Audio517825.clearTrackInfoLoading(this.audio);
		this.audio.trackInfoTitle = this.track.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.track.description;
		Audio517825.refreshTrackInfoViews(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio517825.DIALOG_TRACK_INFO);
	}

}
