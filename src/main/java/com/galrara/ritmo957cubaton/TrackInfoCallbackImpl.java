/*
 * Fills the radio's track-info fields from the received info and the item, then removes dialog 3
 * and shows dialog 2 with showingTrackInfo set.
 */
package com.galrara.ritmo957cubaton;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
	final Radio222206 radio;
	final AudioItem item;
	
	TrackInfoCallbackImpl(Radio222206 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override public void onTrackInfo(com.galrara.ritmo957cubaton.TrackInfo info) {
		
		this.radio.removeDialog(3);
		
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year left blank.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoText();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
