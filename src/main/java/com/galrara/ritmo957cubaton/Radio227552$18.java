/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class Radio227552$18 implements Runnable {
	final Radio227552 radio;
	Radio227552$18(Radio227552 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
