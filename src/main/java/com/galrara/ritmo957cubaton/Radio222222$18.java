/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class Radio222222$18
implements Runnable
{
	final Radio222222 radio;

	Radio222222$18(Radio222222 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
