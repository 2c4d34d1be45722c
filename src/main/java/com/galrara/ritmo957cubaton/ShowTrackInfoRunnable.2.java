/*
 * Shows track info for an AudioItem on the activity: it removes dialog 3, runs the activity's
 * helpers, copies the item's title and description into the track-info fields and shows dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Radio222208 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable (Radio222208 radio, AudioItem item) {
		
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void run() {
    	
    	radio.removeDialog(3);
    	Radio222208.access$5200(radio);
    	Radio222208.access$5400(radio);
    	
    	// Show track info
        radio.trackInfoTitle = item.title;
        // The item carries no artist, album, year or shoutcast data, so these fields are blanked
        // rather than left from an earlier track.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio222208.access$5000(radio);

        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}

}
