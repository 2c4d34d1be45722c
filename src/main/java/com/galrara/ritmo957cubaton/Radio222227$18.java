/*
 * Removes dialog 3, then shows the unable_to_get_track_info string in a long toast.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class Radio222227$18 implements Runnable {
	final Radio222227 outer;

	Radio222227$18(Radio222227 radio) {
		outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
