/*
 * Opens the track-info dialog without lookup data: removes dialog 3, fills only title and
 * description from the item, blanks the other fields, calls the outer access methods and shows
 * dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class Radio222210$17 implements Runnable {
    final Radio222210 outer;
    final AudioItem item;

    Radio222210$17(Radio222210 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    final public void run() {
        outer.removeDialog(3);
        Radio222210.access$5200(outer);
        Radio222210.access$5400(outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio222210.access$5000(outer);
        this.outer.showingTrackInfo = true;
        outer.showDialog(2 /*dialog_track_info*/);
    }
}
