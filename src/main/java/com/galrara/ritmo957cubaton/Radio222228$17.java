/*
 * Runnable that shows dialog 2 for one item with only its title and description, blanking artist,
 * album, year and shoutcast text after removing dialog 3.
 */
package com.galrara.ritmo957cubaton;

final class Radio222228$17 implements Runnable {
    final Radio222228 radio;
    final AudioItem item;

    Radio222228$17(Radio222228 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio222228.access$5200(radio);
        // Unlike the track-info callback, access$5400 runs here before the fields are filled.
        Radio222228.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio222228.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
