/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class Radio222235$18 implements Runnable {
  final Radio222235 owner;

  Radio222235$18(Radio222235 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
};
