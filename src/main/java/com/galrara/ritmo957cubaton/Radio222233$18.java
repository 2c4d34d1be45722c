/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class Radio222233$18
implements Runnable {
    final Radio222233 outer;

    Radio222233$18(Radio222233 radio222233) {
        this.outer = radio222233;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
