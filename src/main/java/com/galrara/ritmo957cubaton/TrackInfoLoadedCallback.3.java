/*
 * Applies loaded track info for one AudioItem to Radio222234: it dismisses dialog 3 and the
 * notification, sets the track fields, attaches the stream-info listener, then starts playback and
 * shows dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Radio222234 radio;

	TrackInfoLoadedCallback(Radio222234 radio, AudioItem item) {
		this.radio = radio;
        this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dismiss the status message indicating that we're loading the track info
		radio.removeDialog(3);

        radio.removeNotification();

        radio.trackTitle = item.title;

		// A null trackInfo is accepted; artist, album and label then become empty strings rather
		// than null, as in ShowTrackInfoRunnable.
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackLabel = trackInfo.label;
		}
		else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackLabel = "";
		}
		radio.trackComment = "";
		radio.trackDescription = item.description;
		
		radio.setupStreamInfoListener();

        radio.trackInfoShown = true;

        radio.playTrack();
		
		radio.showDialog(2);
	}
}
