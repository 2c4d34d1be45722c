package com.galrara.ritmo957cubaton;

/**
 * Used as callback when track info is ready; fills in the track info and shows its dialog.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Radio222216 radio;
	final AudioItem item;
	
	TrackInfoReadyCallback(Radio222216 r, AudioItem i) {
		radio = r;
		item = i;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown with the new info.
		radio.removeDialog(3);
		radio.resetTrackInfoViews();
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here; only the item's title and description fill
		// the rest.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoPlayback();
		radio.showDialog(2);
	}
}
