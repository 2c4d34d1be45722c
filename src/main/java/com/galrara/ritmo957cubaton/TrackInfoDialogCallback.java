/*
 * Fills the track-info fields of Radio222217 from a TrackInfo result plus the AudioItem's title
 * and description, blanks shoutcast, then removes dialog 3 and shows dialog 2. Unlike
 * ShowTrackInfoRunnable, it calls saveListState after setting showingTrackInfo.
 */
package com.galrara.ritmo957cubaton;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Radio222217 radio;
    final AudioItem item;

    TrackInfoDialogCallback(Radio222217 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.restoreListScroll();
        this.radio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, as ShowTrackInfoRunnable does.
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
        this.radio.syncPlaybackUi();
        this.radio.showingTrackInfo = true;
        this.radio.saveListState();
        this.radio.showDialog(2);
    }
}
