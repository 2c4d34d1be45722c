/*
 * Shows track info for one item using only its title and description; artist, album, year and
 * Shoutcast stay empty.
 */
package com.galrara.ritmo957cubaton;

final class Radio227552$17 implements Runnable {
	final Radio227552 radio;
	final AudioItem item;
	Radio227552$17(Radio227552 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Here access$5400 runs before the fields are set, while Radio227552$16 runs it after.
		Radio227552.access$5200(radio);
		Radio227552.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio227552.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
