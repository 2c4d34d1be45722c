/*
 * Closes dialog 3 and shows a long toast reporting that the track info could not be obtained.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final com.galrara.ritmo957cubaton.Radio222211 radio;

	TrackInfoErrorRunnable(final com.galrara.ritmo957cubaton.Radio222211 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
