/*
 * Callback that, once track info arrives, removes dialog 3, fills the owner's track info fields
 * from the TrackInfo and AudioItem, refreshes the views and shows dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio222230 owner;
	
	final AudioItem audioItem;

	TrackInfoLoadedCallback(Radio222230 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
		
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Radio222230.clearTrackInfoViews(owner);
		owner.trackInfoTitle = audioItem.title;
		// A null TrackInfo still shows dialog 2, with only the title and description filled and
		// artist, album and year left empty.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		Radio222230.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Radio222230.refreshTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
