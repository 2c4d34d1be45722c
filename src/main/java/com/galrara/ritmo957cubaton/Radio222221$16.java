/*
 * Swaps dialog 3 for dialog 2 once track info arrives. First it fills the radio's track-info
 * fields from the item's title and description and from the returned TrackInfo, then refreshes the
 * now-playing display and the play buttons.
 */
package com.galrara.ritmo957cubaton;

final class Radio222221$16 implements TrackInfoCallback {
    final Radio222221 radio;
    final AudioItem item;

    Radio222221$16(Radio222221 radio, AudioItem item) {
        this.item = item;
        this.radio = radio;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateNowPlaying();
        radio.showingTrackInfo = true;
        radio.updatePlayButtons();
        radio.showDialog(2);
    }
}
