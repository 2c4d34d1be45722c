/*
 * Shows dialog 2 with only the item's own title and description after removing dialog 3 and the
 * progress indicator, blanking artist, album, year and Shoutcast. Unlike the callback path,
 * resetTrackInfoState runs before the fields are set.
 */
package com.galrara.ritmo957cubaton;

final class Radio222207$17
	implements Runnable {
    final Radio222207 owner;
    final AudioItem item;

    Radio222207$17(Radio222207 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissTrackInfoProgress();
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
