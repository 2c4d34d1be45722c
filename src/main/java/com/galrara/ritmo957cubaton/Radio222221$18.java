/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class Radio222221$18 implements Runnable {
    final Radio222221 radio;

    Radio222221$18(Radio222221 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
