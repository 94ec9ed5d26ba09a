/*
 * Closes the track info progress dialog and shows a long toast saying the track info could not be
 * obtained.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.widget.Toast;

final class Audio517825$19 implements Runnable {
	final Audio517825 audio;

	Audio517825$19(final Audio517825 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio517825.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
