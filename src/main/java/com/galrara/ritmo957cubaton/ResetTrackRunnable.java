/*
 * Resets the radio's track-info fields to the item's title and description, with artist, album,
 * year and Shoutcast text blanked, then removes one dialog and shows another.
 */
package com.galrara.ritmo957cubaton;

final class ResetTrackRunnable implements Runnable {

	final Radio265090 radio;
	final AudioItem item;

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.updateTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	ResetTrackRunnable(Radio265090 r, AudioItem i) {
		radio = r;
		item = i;
	}
}
