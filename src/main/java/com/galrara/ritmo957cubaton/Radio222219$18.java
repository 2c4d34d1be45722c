/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast over the activity.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class Radio222219$18 implements Runnable {
    final Radio222219 radio;

    Radio222219$18(Radio222219 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
