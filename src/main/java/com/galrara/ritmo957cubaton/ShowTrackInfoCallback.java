/*
 * Callback that replaces dialog 3 with dialog 2 showing the item's title and description. When the
 * lookup returns a track, it also shows the track's artist, album and year.
 */
package com.galrara.ritmo957cubaton;

final class ShowTrackInfoCallback implements TrackInfoCallback {


	ShowTrackInfoCallback(Radio222224 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo track) {
		radio.removeDialog(3);
		// The receiver is unregistered while the fields change and registered again before the
		// dialog is shown.
		radio.unregisterReceiver();
		radio.trackInfoTitle = item.title;
		if (track != null) {
			radio.trackInfoArtist = track.artist;
			radio.trackInfoAlbum = track.album;
			radio.trackInfoYear = track.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Called after every field is set so that updateTrackInfo reads the complete set.
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.registerReceiver();
		radio.showDialog(2);

	}


	final Radio222224 radio;
	final AudioItem item;


}
