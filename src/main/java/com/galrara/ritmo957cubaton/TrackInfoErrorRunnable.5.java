/*
 * Removes dialog 3 from Radio222217 and shows the unable_to_get_track_info string in a long toast.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio222217 radio;

    TrackInfoErrorRunnable(Radio222217 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
