/*
 * Dismisses dialog 3 on the radio activity, then shows a long toast saying track info could not be
 * fetched.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class Radio222215ToastRunnable implements Runnable {
	final Radio222215 radio;
	
	Radio222215ToastRunnable(Radio222215 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
