/*
 * Copies a received TrackInfo, plus the item's own title and description, into the activity's
 * track-info fields, then updates the notification and replaces dialog 3 with dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class Radio222219$16 implements TrackInfoCallback {
    final Radio222219 radio;
    final AudioItem item;

    Radio222219$16(Radio222219 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.fillKnownTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null TrackInfo sets artist, album and year to empty strings.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showHideArt();
        this.radio.showingTrackInfo = true;
        this.radio.setupNotification();
        this.radio.showDialog(2);
    }
}
