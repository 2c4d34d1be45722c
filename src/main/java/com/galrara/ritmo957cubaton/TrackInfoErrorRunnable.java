/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio222206 radio;
	TrackInfoErrorRunnable(Radio222206 radio) {
		this.radio = radio;
	}
	@Override public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, com.galrara.ritmo957cubaton.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
