/*
 * Callback that fills the track-info fields of a Radio222233 for one audio item, then shows dialog
 * 2 after removing dialog 3. Title and description always come from the item; artist, album and
 * year come from trackInfo, or are set to empty strings when it is null. showingTrackInfo is set
 * before refreshTrackInfo runs.
 */
package com.galrara.ritmo957cubaton;

final class Radio222233$16
implements TrackInfoCallback {
    final Radio222233 outer;
    final AudioItem item;

    Radio222233$16(Radio222233 radio222233, AudioItem audioItem) {
        this.outer = radio222233;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Radio222233.resetTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio222233.updateNowPlayingUi(this.outer);
        this.outer.showingTrackInfo = true;
        Radio222233.refreshTrackInfo(this.outer);
        this.outer.showDialog(2);
    }
}
