/*
 * Builds the track info display from only the item's title and description, with artist, album,
 * year and shoutcast set to empty strings. Removes dialog 3 and resets the track info, prepares
 * the dialog before filling the fields, refreshes the views, then marks track info as shown and
 * shows dialog 2.
 */
package com.galrara.ritmo957cubaton;

/**
 * Runnable instance that shows the track info dialog with only the item's
 * own title and description.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Radio242338 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio242338 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Prepared before the fields are set here, while TrackInfoReadyCallback prepares after
        // setting them.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

}
