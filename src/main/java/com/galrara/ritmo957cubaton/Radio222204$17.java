/*
 * Runnable that shows track info for one item using only its title and description, with artist,
 * album, year and shoutcast left empty.
 */
package com.galrara.ritmo957cubaton;

final class Radio222204$17 implements Runnable {
    final Radio222204 radio;
    final AudioItem item;

    Radio222204$17(final Radio222204 radio222204, final AudioItem item) {
        this.radio = radio222204;
        this.item = item;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        Radio222204.clearTrackInfo(this.radio);
        // Views are refreshed right after clearing, before the new fields are set and before
        // showingTrackInfo becomes true.
        Radio222204.refreshTrackInfoViews(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio222204.applyTrackInfoFields(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
