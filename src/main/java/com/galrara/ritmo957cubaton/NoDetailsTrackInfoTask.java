/*
 * Shows track info for an item without extra details: title and description come from the item,
 * artist, album, year and shoutcast are blanked, then dialog 3 is removed and dialog 2 shown.
 */
package com.galrara.ritmo957cubaton;

final class NoDetailsTrackInfoTask implements Runnable {
    final Radio222214 radio;
    final AudioItem item;

    NoDetailsTrackInfoTask(Radio222214 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio222214.access$5200(this.radio);
        Radio222214.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio222214.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
