/*
 * Shows dialog 2 for one audio item without any lookup: dialog 3 is removed, the title and
 * description come from the item, and artist, album, year and shoutcast are set empty.
 */
package com.galrara.ritmo957cubaton;

final class Radio222223$17 implements Runnable {
final Radio222223 radio;
final AudioItem item;

Radio222223$17(Radio222223 radio, AudioItem item) {
this.radio = radio;
this.item = item;
}

@Override
public final void run() {
radio.removeDialog(3);
radio.resetTrackInfoState();
radio.hideNowPlayingInfo();
radio.trackInfoTitle = item.title;
radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear =
radio.trackInfoShoutcast = "";
radio.trackInfoDescription = item.description;
radio.refreshTrackInfoViews();
radio.showingTrackInfo = true;
radio.showDialog(2);
}
}
