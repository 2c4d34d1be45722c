package com.galrara.ritmo957cubaton;

import android.widget.Toast;

/**
 * Closes the loading dialog and shows an error toast when track info cannot be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Radio222234 radio;
	
	TrackInfoErrorRunnable(Radio222234 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Dismiss the status message indicating that we're loading track/show info
		radio.removeDialog(3);
		// Dialog 2 is not opened and playback is not started here.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
