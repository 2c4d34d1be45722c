/*
 * Removes dialog 3 from a Radio222226 and shows the unable_to_get_track_info string in a long
 * toast, as a Runnable that can be posted to run later.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class Radio222226ClearTrackInfoRunnable implements Runnable {
    Radio222226ClearTrackInfoRunnable(Radio222226 param)
    {
        radio = param;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio222226 radio;
}
