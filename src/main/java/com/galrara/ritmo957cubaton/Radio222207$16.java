/*
 * Fills the owner's track-info fields for one audio item from a lookup result and shows dialog 2
 * after removing dialog 3 and the progress indicator. Title and description always come from the
 * item; artist, album and year come from the result, or are blanked when it is null, and the
 * Shoutcast field is always cleared.
 */
package com.galrara.ritmo957cubaton;

final class Radio222207$16
	implements TrackInfoCallback {
    final Radio222207 owner;
    final AudioItem item;

    Radio222207$16(Radio222207 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.dismissTrackInfoProgress();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoState();
        owner.showDialog(2);
    }
}
