/*
 * Fills Radio222238's track-info fields for one AudioItem and opens dialog 2, after closing dialog
 * 3 and the progress bar.
 */
package com.galrara.ritmo957cubaton;

final class Radio222238$16 implements TrackInfoCallback {

	final Radio222238 RADIO;

	final AudioItem item;

	Radio222238$16(Radio222238 outerField_this, AudioItem item) {
		this.RADIO = outerField_this;

		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		RADIO.removeDialog(3);

		RADIO.stopProgressBar();

		RADIO.trackInfoTitle = item.title;

		// A null track leaves artist, album and year as empty strings. The title and description
		// always come from item.
		if (track != null) {
			RADIO.trackInfoArtist = track.artist;
			RADIO.trackInfoAlbum = track.album;
			RADIO.trackInfoYear = track.year;
		} else {
			RADIO.trackInfoArtist = "";
			RADIO.trackInfoAlbum = "";
			RADIO.trackInfoYear = "";
		}

		RADIO.trackInfoShoutcast = "";

		RADIO.trackInfoDescription = item.description;

		// Runs only after every track-info field has been assigned.
		RADIO.updateData();

		RADIO.showingTrackInfo = true;

		RADIO.removePlayingDialogs();

		RADIO.showDialog(2);
	}

}
