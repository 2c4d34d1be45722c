/*
 * Fills the track info fields of Radio222214 when details arrive: title and description come from
 * the item, and artist, album and year come from the details, or are blank when the details are
 * null. The shoutcast field is always blank. Dialog 3 is removed first and dialog 2 shown last,
 * after showingTrackInfo is set.
 */
package com.galrara.ritmo957cubaton;

final class TrackDetailsCallback implements TrackInfoCallback {
    final Radio222214 radio;
    final AudioItem item;

    TrackDetailsCallback(Radio222214 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackDetailsLoaded(TrackDetails trackDetails) {
        this.radio.removeDialog(3);
        Radio222214.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (trackDetails != null) {
            this.radio.trackInfoArtist = trackDetails.artist;
            this.radio.trackInfoAlbum = trackDetails.album;
            this.radio.trackInfoYear = trackDetails.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio222214.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio222214.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
