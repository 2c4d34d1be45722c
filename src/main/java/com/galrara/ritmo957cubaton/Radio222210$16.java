/*
 * Fills the outer activity's track-info fields once a track lookup answers: it removes dialog 3,
 * copies the item title and description, takes artist, album and year from the TrackInfo, calls
 * the outer access methods, sets showingTrackInfo and shows dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class Radio222210$16 implements TrackInfoCallback {
    final Radio222210 outer;
    final AudioItem item;

    Radio222210$16(Radio222210 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Radio222210.access$5200(this.outer);
        this.outer.trackInfoTitle = this.item.title;

        // A null TrackInfo still opens the dialog, with artist, album and year blank.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio222210.access$5000(outer);
        this.outer.showingTrackInfo = true;
        Radio222210.access$5400(outer);
        outer.showDialog(2);
    }
}
