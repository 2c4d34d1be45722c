/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class Radio222210$18 implements Runnable {
    final Radio222210 outer;

    Radio222210$18(Radio222210 outer) {
        this.outer = outer;
    }

    @Override
    final public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
