/*
 * Replaces dialog 3 with a long toast reporting that track info could not be obtained; it must run
 * on the main thread because it touches dialogs and shows a Toast.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class Radio222237TrackInfoErrorRunnable implements Runnable {

    final Radio222237 radio;

    Radio222237TrackInfoErrorRunnable(Radio222237 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // show error message
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
