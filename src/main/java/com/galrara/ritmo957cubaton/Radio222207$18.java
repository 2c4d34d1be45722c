/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, 1 being
 * Toast.LENGTH_LONG.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class Radio222207$18
	implements Runnable {
    final Radio222207 owner;

    Radio222207$18(Radio222207 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
