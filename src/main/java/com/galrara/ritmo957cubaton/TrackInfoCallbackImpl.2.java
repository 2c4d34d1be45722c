/*
 * Builds the activity's track-info state from an AudioItem and an optional TrackInfo, refreshes
 * the views and controls, then removes dialog 3 and shows dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Radio222229 radio;
    final AudioItem item;

    TrackInfoCallbackImpl(Radio222229 mp3Activity, AudioItem item) {
        radio = mp3Activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year blank, while the title and description
        // still come from the item.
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
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoControls();
        radio.showDialog(2);
    }
}
