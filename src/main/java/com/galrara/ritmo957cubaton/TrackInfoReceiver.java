/*
 * Callback that fills the radio's track fields, taking title and description from the item and
 * artist, album and year from the received info. A null info leaves those three blank. It then
 * refreshes both UIs and replaces dialog 3 with dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class TrackInfoReceiver implements com.galrara.ritmo957cubaton.TrackInfoCallback {
	final com.galrara.ritmo957cubaton.Radio222211 radio;
	final com.galrara.ritmo957cubaton.AudioItem item;

	TrackInfoReceiver(final com.galrara.ritmo957cubaton.Radio222211 radio,
			final com.galrara.ritmo957cubaton.AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final com.galrara.ritmo957cubaton.TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackTitle = item.title;
		if (info != null) {
			radio.trackArtist = info.artist;
			radio.trackAlbum = info.album;
			radio.trackYear = info.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.updateNowPlayingUi();
		radio.showingTrackInfo = true;
		// Here the track info UI is refreshed after the fields are set, so it shows the new
		// values.
		radio.updateTrackInfoUi();
		radio.showDialog(2);
	}
};
