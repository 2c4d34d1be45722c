/*
 * Removes dialog 3 on the activity and shows a long toast saying that track info could not be
 * fetched.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Radio222208 radio;
	
	TrackInfoErrorRunnable (Radio222208 radio) {
		
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		
		// Show error toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
          		Toast.LENGTH_LONG).show();
	}

}
