/*
 * Fills a Radio222237's track info fields from the item's own title and description only, sets
 * artist, album, year and shoutcast to empty strings, and shows dialog 2 after removing dialog 3;
 * it touches dialogs, so it has to run on the main thread.
 */
package com.galrara.ritmo957cubaton;

final class Radio222237ShowTrackRunnable implements Runnable {

    final Radio222237 radio;
    final AudioItem item;

    Radio222237ShowTrackRunnable(Radio222237 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio222237.resetTrackInfo(radio);
        Radio222237.showTrackInfoPanel(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio222237.refreshTrackInfoView(radio);
        // The flag is set before showDialog(2), so it already reads true when the dialog appears.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
