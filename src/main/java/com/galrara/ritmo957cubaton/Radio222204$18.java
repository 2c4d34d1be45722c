/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class Radio222204$18 implements Runnable {
    final Radio222204 radio;

    Radio222204$18(final Radio222204 radio222204) {
        this.radio = radio222204;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
