package com.galrara.ritmo957cubaton;

import android.widget.Toast;

/**
 * Runnable instance to update the UI when track information could not be
 * retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio242338 activity;

    TrackInfoErrorRunnable(Radio242338 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed on failure too, so it does not stay open with no result; a toast
        // replaces the info dialog.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
