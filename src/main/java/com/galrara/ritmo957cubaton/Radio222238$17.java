/*
 * Runnable that opens dialog 2 for one AudioItem showing only its title and description. Artist,
 * album, year and shoutcast text are left empty.
 */
package com.galrara.ritmo957cubaton;

final class Radio222238$17 implements Runnable {

	final Radio222238 RADIO;

	final AudioItem item;

	Radio222238$17(Radio222238 outerField_this, AudioItem item) {
		this.RADIO = outerField_this;

		this.item = item;
	}

	@Override
	public final void run() {
		RADIO.removeDialog(3);

		RADIO.stopProgressBar();

		// Here the playing dialogs are closed before the fields are filled, while $16 closes them
		// just before showDialog.
		RADIO.removePlayingDialogs();

		RADIO.trackInfoTitle = item.title;

		RADIO.trackInfoArtist = "";
		RADIO.trackInfoAlbum = "";
		RADIO.trackInfoYear = "";

		RADIO.trackInfoShoutcast = "";

		RADIO.trackInfoDescription = item.description;

		RADIO.updateData();

		RADIO.showingTrackInfo = true;

		RADIO.showDialog(2);
	}

}
