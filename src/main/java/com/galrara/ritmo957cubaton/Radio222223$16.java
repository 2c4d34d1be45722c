/*
 * Fills the radio's track-info fields for one audio item from a TrackInfo lookup, then removes
 * dialog 3 and shows dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class Radio222223$16 implements TrackInfoCallback {
final Radio222223 radio;
final AudioItem item;

Radio222223$16(Radio222223 radio, AudioItem item) {
this.radio = radio;
this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo ti) {
radio.removeDialog(3);
radio.resetTrackInfoState();
radio.trackInfoTitle = item.title;
if (ti != null) {
radio.trackInfoArtist = ti.artist;
radio.trackInfoAlbum = ti.album;
radio.trackInfoYear = ti.year;
} else {
// A null result still opens the dialog, with artist, album and year left blank.
radio.trackInfoArtist = radio.trackInfoAlbum =
radio.trackInfoYear = "";
}
radio.trackInfoShoutcast = "";
radio.trackInfoDescription = item.description;
radio.refreshTrackInfoViews();
radio.showingTrackInfo = true;
radio.hideNowPlayingInfo();
radio.showDialog(2);
}
}
