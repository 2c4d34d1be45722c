/*
 * Runnable that dismisses dialog 3 and the notification, starts playback, fills the radio's track
 * fields from the AudioItem with artist, album, label and comment blanked, attaches the
 * stream-info listener and shows dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Radio222234 radio;

	ShowTrackInfoRunnable(Radio222234 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);

        radio.removeNotification();

		radio.playTrack();

		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackLabel = "";
		radio.trackComment = "";
		radio.trackDescription = item.description;

		radio.setupStreamInfoListener();

        radio.trackInfoShown = true;
		radio.showDialog(2);
	}
}
