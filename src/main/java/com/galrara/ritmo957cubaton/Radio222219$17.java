/*
 * Shows the item's title and description as track info with artist, album, year and
 * trackInfoShoutcast blanked; unlike Radio222219$16, setupNotification runs before these fields
 * are set.
 */
package com.galrara.ritmo957cubaton;

final class Radio222219$17 implements Runnable {
    final Radio222219 radio;
    final AudioItem item;

    Radio222219$17(Radio222219 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.fillKnownTrackInfo();
        this.radio.setupNotification();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showHideArt();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
