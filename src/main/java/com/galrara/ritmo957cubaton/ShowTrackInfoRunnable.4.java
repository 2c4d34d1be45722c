/*
 * Rebuilds the radio's track info fields from one audio item and shows dialog 2, after removing
 * dialog 3 and resetting the views.
 */
package com.galrara.ritmo957cubaton;

/**
 * Shows the track info dialog with the item's own title and description only.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Radio222216 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio222216 r, AudioItem i) {
		radio = r;
		item = i;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfoViews();
		radio.updateTrackInfoPlayback();
		radio.trackInfoTitle = item.title;
		// These are blanked so that only the item's title and description hold values when the
		// views are updated.
		radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
