/*
 * Track-info callback for one audio item: it removes dialog 3, fills the radio's track-info fields
 * from the item's title and description and from the result, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class Radio222228$16 implements TrackInfoCallback {
    final Radio222228 radio;
    final AudioItem item;

    Radio222228$16(Radio222228 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio222228.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track stay
        // hidden.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast text is always cleared here, because this callback has no stream data.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio222228.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio222228.access$5400(radio);
        radio.showDialog(2);
    }
}
