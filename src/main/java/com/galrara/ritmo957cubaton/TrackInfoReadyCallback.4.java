/*
 * Fills the activity's track info from the item's title and description, plus artist, album and
 * year from the fetched TrackInfo, and then shows dialog 2. Dialog 3 is removed first and
 * shoutcast is always empty. Unlike the fallback runnable, the fields are set and the views
 * refreshed before the dialog is prepared.
 */
package com.galrara.ritmo957cubaton;

/**
 * Callback that updates the UI when track information has been
 * retrieved.
 */

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Radio242338 activity;
    final AudioItem item;

    TrackInfoReadyCallback(Radio242338 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(
            TrackInfo track_info) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year left as empty strings.
        if (track_info != null) {
            this.activity.trackInfoArtist = track_info.artist;
            this.activity.trackInfoAlbum = track_info.album;
            this.activity.trackInfoYear = track_info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }

}
