/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio222214 radio;

    TrackInfoErrorTask(Radio222214 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
