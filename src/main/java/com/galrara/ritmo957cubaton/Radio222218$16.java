/*
 * Fills Radio222218's track-info fields for one AudioItem from a TrackInfo result, then refreshes
 * them, updates the now-playing UI and shows the dialog.
 */
package com.galrara.ritmo957cubaton;

final class Radio222218$16 implements TrackInfoCallback {
  final Radio222218 radio;
  final AudioItem item;

  Radio222218$16(Radio222218 r, AudioItem al) {
    this.radio = r;
    this.item = al;
  }

  @Override
  public final void onTrackInfo(TrackInfo tia) {
    this.radio.removeDialog(3);
    Radio222218.clearTrackInfo(this.radio);
    this.radio.trackInfoTitle = item.title;
    // A null result still shows the dialog, with empty artist, album and year; title and
    // description always come from the item.
    if (tia != null) {
      this.radio.trackInfoArtist = tia.artist;
      this.radio.trackInfoAlbum = tia.album;
      this.radio.trackInfoYear = tia.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = item.description;
    Radio222218.refreshTrackInfoFields(this.radio);
    this.radio.showingTrackInfo = true;
    Radio222218.updateNowPlayingUi(this.radio);
    this.radio.showDialog(2);
  }
}
