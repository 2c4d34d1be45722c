/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class Radio222238$18 implements Runnable {

	final Radio222238 RADIO;

	Radio222238$18(Radio222238 outerField_this) {
		this.RADIO = outerField_this;
	}

	@Override
	public final void run() {
		RADIO.removeDialog(3);

		Toast.makeText(RADIO, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
