/*
 * Fills the track-info fields from the AudioItem alone, leaving artist, album, year and shoutcast
 * empty, and shows the dialog.
 */
package com.galrara.ritmo957cubaton;

final class Radio222218$17 implements Runnable {
  final Radio222218 radio;
  final AudioItem item;

  Radio222218$17(Radio222218 r, AudioItem al) {
    this.radio = r;
    this.item = al;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Radio222218.clearTrackInfo(this.radio);
    // Unlike the TrackInfo callback, the now-playing UI is updated here before the fields are set
    // and before showingTrackInfo becomes true.
    Radio222218.updateNowPlayingUi(this.radio);
    this.radio.trackInfoTitle = item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = item.description;
    Radio222218.refreshTrackInfoFields(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
