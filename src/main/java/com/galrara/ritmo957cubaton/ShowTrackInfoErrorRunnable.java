/*
 * Removes one of the radio's dialogs and shows a long toast saying track info could not be
 * fetched.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable
implements Runnable {

	final Radio265090 radio;

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	ShowTrackInfoErrorRunnable(Radio265090 t) {
		radio = t;
	}
}
