/*
 * Passes stream info for one audio item to radio.showTrackInfo; on errors, only codes -3 and -1
 * store the info text in radio.lastBadHtml.
 */
package com.galrara.ritmo957cubaton;

final class Radio222223$15 implements StreamInfoTask.Listener {
final Radio222223 radio;
final AudioItem item;

Radio222223$15(Radio222223 radio, AudioItem item) {
this.radio = radio;
this.item = item;
}

@Override
public final void onStreamInfo(StreamInfo si) {
radio.showTrackInfo(item, si);
}

@Override
public final void onError(String info, int error) {
if (error == -3 ||
error == -1) {
radio.lastBadHtml = info;
}
}
}
