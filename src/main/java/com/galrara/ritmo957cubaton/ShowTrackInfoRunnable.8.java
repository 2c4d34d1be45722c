/*
 * Runnable that replaces dialog 3 with dialog 2, filling the owner's track info only from the
 * AudioItem's title and description.
 */
package com.galrara.ritmo957cubaton;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio222230 owner;
	final AudioItem audioItem;
	
	ShowTrackInfoRunnable(final Radio222230 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio222230.clearTrackInfoViews(owner);
		Radio222230.refreshTrackInfoDialog(owner);
		owner.trackInfoTitle = audioItem.title;
		// No stream or tag data is used here, so these fields are blanked rather than left holding
		// an earlier track's values.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		Radio222230.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
