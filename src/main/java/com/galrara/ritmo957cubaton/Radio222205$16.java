/*
 * Fills the radio's track-info fields for one audio item, removes dialog 3 and shows dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class Radio222205$16 implements TrackInfoCallback {
    final Radio222205 radio;
    final AudioItem item;

    Radio222205$16(final Radio222205 radio222205, final AudioItem item) {
        this.radio = radio222205;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        // Clearing first means no value from an earlier track survives; the title and description
        // always come from the item.
        Radio222205.clearTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // applyTrackInfoFields runs after every field is set, and the views refresh only once
        // showingTrackInfo is true.
        Radio222205.applyTrackInfoFields(this.radio);
        this.radio.showingTrackInfo = true;
        Radio222205.refreshTrackInfoViews(this.radio);
        this.radio.showDialog(2);
    }
}
