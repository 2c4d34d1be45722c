/*
 * Runnable that removes dialog 3 on the owner and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class Radio222213$18 implements Runnable {
	
	final Radio222213 owner;
	Radio222213$18(Radio222213 owner) {
        this.owner = owner;
    }
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
