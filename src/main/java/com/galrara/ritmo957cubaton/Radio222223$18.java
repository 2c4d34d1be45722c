/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.galrara.ritmo957cubaton;

import android.widget.Toast;

final class Radio222223$18 implements Runnable {
final Radio222223 radio;

Radio222223$18(Radio222223 radio) {
this.radio = radio;
}

@Override
public final void run() {
radio.removeDialog(3);
Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
