/*
 * Closes dialog 3 on the owning Radio222232 and shows a long toast (duration 1 is
 * Toast.LENGTH_LONG) saying the track info could not be fetched.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class Radio222232$18 implements Runnable {
	
	final Radio222232 this$0;
	
	Radio222232$18(Radio222232 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
