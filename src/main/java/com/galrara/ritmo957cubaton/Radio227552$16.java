/*
 * Fills the radio's track-info fields from a lookup result for one item, then removes dialog 3 and
 * shows dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class Radio227552$16 implements TrackInfoCallback {
	final Radio227552 radio;
	final AudioItem item;
	Radio227552$16(Radio227552 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio227552.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio227552.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio227552.access$5400(radio);
		radio.showDialog(2);
	}
}
