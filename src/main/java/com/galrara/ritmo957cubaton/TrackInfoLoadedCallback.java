/*
 * Once track info has loaded, this callback removes dialog 3 and fills the activity's track-info
 * fields from the AudioItem and the loaded TrackInfo. It then marks track info as showing and
 * shows dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Radio222208 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback (Radio222208 radio, AudioItem item) {
		
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {

		radio.removeDialog(3);
		Radio222208.access$5200(radio);
		
    	// Show track info
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
	        radio.trackInfoArtist = trackInfo.artist;
	        radio.trackInfoAlbum = trackInfo.album;
	        radio.trackInfoYear = trackInfo.year;
        }
        else {
	        radio.trackInfoArtist = "";
	        radio.trackInfoAlbum = "";
	        radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio222208.access$5000(radio);

        radio.showingTrackInfo = true;
        Radio222208.access$5400(radio);
		radio.showDialog(2);
	}

}
