/*
 * Handles the metadata callback for one track by replacing the progress dialog with the track info
 * dialog. It fills the activity's track info fields from the metadata and from the track itself.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

final class Audio517825$17 implements MetadataListener {
	final Audio517825 audio;

	final AudioItem track;

	Audio517825$17(final Audio517825 audio, final AudioItem track) {
		this.audio = audio;
		this.track = track;
	}

	@Override
	public final void onInfo(final TrackMetadata metadata) {
		this.audio.removeDialog(Audio517825.DIALOG_GETTING_TRACK_INFO);
		Audio517825.resetTrackInfoState(this.audio);
		this.audio.trackInfoTitle = this.track.title;
		// A null metadata still opens the dialog, with artist, album and year left empty. Title
		// and description always come from the track.
		if (metadata != null) {
			this.audio.trackInfoArtist = metadata.artist;
			this.audio.trackInfoAlbum = metadata.album;
			this.audio.trackInfoYear = metadata.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.track.description;
		Audio517825.refreshTrackInfoViews(this.audio);
		this.audio.showingTrackInfo = true;
		Audio517825.clearTrackInfoLoading(this.audio);
		this.audio.showDialog(Audio517825.DIALOG_TRACK_INFO);
	}

}
