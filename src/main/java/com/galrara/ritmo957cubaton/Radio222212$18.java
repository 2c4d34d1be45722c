/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class Radio222212$18 implements Runnable
{
	final Radio222212 radio;
	
	Radio222212$18(Radio222212 radioIn)
	{
		this.radio = radioIn;
	}

	@Override
	public void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
