/*
 * Removes dialog 3 and shows a long unable_to_get_track_info toast in its place.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Radio222229 radio;

    TrackInfoErrorRunnable( Radio222229 mp3Activity ) {
        radio = mp3Activity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
