/*
 * Removes dialog 3 from the radio and shows a long toast saying track info could not be obtained.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio222216 radio;
	TrackInfoErrorRunnable(Radio222216 r) {
		radio = r;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
