/*
 * Fills the activity's track-info state from the item's title and description only, with every
 * other field blank, then removes dialog 3 and shows dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class TrackInfoResetRunnable implements Runnable {
    private final Radio222229 radio;
    private final AudioItem item;

    TrackInfoResetRunnable(Radio222229 mp3Activity, AudioItem audioItem) {
        radio = mp3Activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        // Unlike TrackInfoCallbackImpl, this updates the controls before the fields are filled and
        // before showingTrackInfo is set.
        radio.updateTrackInfoControls();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
