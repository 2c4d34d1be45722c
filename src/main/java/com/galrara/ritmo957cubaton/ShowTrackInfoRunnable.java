/*
 * Fills the radio's track-info fields from an AudioItem alone, leaving artist, album, year and
 * shoutcast blank, then removes dialog 3 and shows dialog 2 with showingTrackInfo set.
 */
package com.galrara.ritmo957cubaton;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio222206 radio;
	final AudioItem item;
	ShowTrackInfoRunnable(Radio222206 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override public void run() {
		radio.removeDialog(3);
		
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
