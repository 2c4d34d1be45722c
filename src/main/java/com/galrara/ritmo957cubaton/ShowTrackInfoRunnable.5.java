/*
 * Fills the track-info fields of Radio222217 from an AudioItem alone: title and description come
 * from the item, and artist, album, year and shoutcast are blanked. It then removes dialog 3, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio222217 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio222217 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.restoreListScroll();
        this.radio.saveListState();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.syncPlaybackUi();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
