/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the radio.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class Radio222225$18 implements Runnable {
    final Radio222225 radio;

    Radio222225$18(Radio222225 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
		radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
