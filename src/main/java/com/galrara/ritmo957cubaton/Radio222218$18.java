/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class Radio222218$18 implements Runnable {
  final Radio222218 radio;

  Radio222218$18(Radio222218 r) {
    this.radio = r;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
