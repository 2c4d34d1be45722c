/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {


	TrackInfoErrorRunnable(Radio222224 radio) {
		this.radio = radio;
	}


	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}


	final Radio222224 radio;


}
