/*
 * Runnable that shows dialog 2 for an audio item with only its title and description, clearing the
 * artist, album, year and shoutcast fields. Unlike the TrackInfoCallback version, refreshTrackInfo
 * runs right after the reset, before the fields are filled and before showingTrackInfo is set.
 */
package com.galrara.ritmo957cubaton;

final class Radio222233$17
implements Runnable {
    final Radio222233 outer;
    final AudioItem item;

    Radio222233$17(Radio222233 radio222233, AudioItem audioItem) {
        this.outer = radio222233;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio222233.resetTrackInfo(this.outer);
        Radio222233.refreshTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio222233.updateNowPlayingUi(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
