/*
 * Shows dialog 2 with only the item's title and description, after closing dialog 3 and blanking
 * artist, album, year and the shoutcast field. It matches Radio222221$16 given a null TrackInfo,
 * except that updatePlayButtons runs before showingTrackInfo is set.
 */
package com.galrara.ritmo957cubaton;

final class Radio222221$17 implements Runnable {
    final Radio222221 radio;
    final AudioItem item;

    Radio222221$17(Radio222221 radio, AudioItem item) {
        this.item = item;
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.updatePlayButtons();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateNowPlaying();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
