/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast,
 * since duration 1 is Toast.LENGTH_LONG.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class Radio222228$18 implements Runnable {
    final Radio222228 radio;

    Radio222228$18(Radio222228 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
