/*
 * Fills a Radio222237's track info fields when track info arrives: title and description come from
 * the item, and artist, album and year come from the info, or are empty strings when it is null;
 * then dialog 3 is replaced by dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class Radio222237TrackInfoCallback implements TrackInfoCallback {

    final Radio222237 radio;
    final AudioItem item;

    Radio222237TrackInfoCallback(Radio222237 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio222237.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null info still shows the panel, with the item's own title and description and empty
        // tag fields.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio222237.refreshTrackInfoView(radio);
        radio.showingTrackInfo = true;
        Radio222237.showTrackInfoPanel(radio);
        radio.showDialog(2);
    }
}
