/*
 * Shows dialog 2 from the item's title and description alone, with artist, album, year and
 * shoutcast fields blank, after removing dialog 3.
 */
package com.galrara.ritmo957cubaton;

final class ShowTrackInfoRunnable implements Runnable {


	ShowTrackInfoRunnable(Radio222224 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.unregisterReceiver();
		// Re-registers right away, before the fields change, unlike ShowTrackInfoCallback, which
		// does it just before showing the dialog.
		radio.registerReceiver();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}


	final Radio222224 radio;
	final AudioItem item;


}
