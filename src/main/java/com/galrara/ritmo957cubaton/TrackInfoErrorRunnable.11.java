/*
 * Removes dialog 3 from the given Radio222236 and shows a long toast saying that track info could
 * not be obtained.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio222236 radio;

	TrackInfoErrorRunnable(Radio222236 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);

		Toast.makeText(
			radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
