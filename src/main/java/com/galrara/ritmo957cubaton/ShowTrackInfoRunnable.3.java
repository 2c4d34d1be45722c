/*
 * Shows track info for an AudioItem using only its title and description, blanking artist, album,
 * year and shoutcast fields. It then refreshes the now-playing UI and replaces dialog 3 with
 * dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class ShowTrackInfoRunnable implements Runnable {
	final com.galrara.ritmo957cubaton.Radio222211 radio;
	final com.galrara.ritmo957cubaton.AudioItem item;

	ShowTrackInfoRunnable(final com.galrara.ritmo957cubaton.Radio222211 radio,
			final com.galrara.ritmo957cubaton.AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// The track info UI is refreshed from the cleared fields before the new values are set;
		// only updateNowPlayingUi sees them.
		radio.clearTrackInfo();
		radio.updateTrackInfoUi();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.updateNowPlayingUi();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
};
