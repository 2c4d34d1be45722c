/*
 * Rebuilds the radio's track-info fields from the item's title and description plus the received
 * details, then refreshes them and swaps one dialog for another.
 */
package com.galrara.ritmo957cubaton;

final class TrackInfoReadyHandler implements TrackInfoCallback {

	final Radio265090 radio;
	final AudioItem item;

	@Override
	public final void onTrackDetails(TrackDetails details) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null details object leaves artist, album and year as empty strings.
		if (details != null) {
			radio.trackInfoArtist = details.artist;
			radio.trackInfoAlbum = details.album;
			radio.trackInfoYear = details.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoFields();
		radio.showingTrackInfo = true;
		// Called after the fields and showingTrackInfo are set, whereas ResetTrackRunnable calls
		// it before filling them.
		radio.updateTrackInfoState();
		radio.showDialog(2);
	}

	TrackInfoReadyHandler(Radio265090 t, AudioItem i) {
		radio = t;
		item = i;
	}
}
